// Stand-in for the Corda node's API (see README): not the real Corda, only what this CorDapp calls.
package net.corda.core.crypto

import java.security.MessageDigest
import java.util.HexFormat

/** A hash; equal when the bytes are equal, printed as upper-case hex. */
sealed class SecureHash(val bytes: ByteArray) {
    class SHA256(bytes: ByteArray) : SecureHash(bytes) {
        init {
            require(bytes.size == 32) { "A SHA-256 hash has 32 bytes, not ${bytes.size}." }
        }
    }

    override fun equals(other: Any?) = other is SecureHash && bytes.contentEquals(other.bytes)

    override fun hashCode() = bytes.contentHashCode()

    override fun toString(): String = HexFormat.of().withUpperCase().formatHex(bytes)

    companion object {
        fun sha256(bytes: ByteArray) = SHA256(MessageDigest.getInstance("SHA-256").digest(bytes))
    }
}
