// Stand-in for the Corda node's API (see README): not the real Corda, only what this CorDapp calls.
package net.corda.core.identity

import java.security.PublicKey

/** A party is known by its key: two parties with the same key are equal. */
abstract class AbstractParty(val owningKey: PublicKey) {
    override fun equals(other: Any?) = other is AbstractParty && owningKey == other.owningKey

    override fun hashCode() = owningKey.hashCode()
}

/** A party whose name is hidden; a node's identity service may know its well-known party. */
class AnonymousParty(owningKey: PublicKey) : AbstractParty(owningKey) {
    override fun toString() = "Anonymous(${owningKey.encoded.contentHashCode()})"
}

/** A well-known party; its text is its X.500 name. */
class Party(val name: CordaX500Name, owningKey: PublicKey) : AbstractParty(owningKey) {
    override fun toString() = name.toString()
}

data class CordaX500Name(val organisation: String, val locality: String, val country: String) {
    override fun toString() = "O=$organisation, L=$locality, C=$country"

    companion object {
        /** Reads the text that [toString] writes, such as "O=Bank A, L=London, C=GB". */
        fun parse(name: String): CordaX500Name {
            val attributes = name.split(",").associate {
                require("=" in it) { "Malformed X.500 name: '$name'." }
                it.substringBefore("=").trim() to it.substringAfter("=").trim()
            }
            fun attribute(key: String) = requireNotNull(attributes[key]) { "X.500 name '$name' has no $key." }
            return CordaX500Name(attribute("O"), attribute("L"), attribute("C"))
        }
    }
}
