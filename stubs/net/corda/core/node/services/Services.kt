// Stand-in for the Corda node's API (see README): not the real Corda, only what this CorDapp calls.
package net.corda.core.node.services

import net.corda.core.identity.AbstractParty
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party

/** Marks a class that the node constructs once at start, with its AppServiceHub. */
@Target(AnnotationTarget.CLASS)
annotation class CordaService

interface NetworkMapCache {
    fun getPeerByLegalName(name: CordaX500Name): Party?
}

interface IdentityService {
    /** The well-known party behind [party], or null when this node does not know it. */
    fun wellKnownPartyFromAnonymous(party: AbstractParty): Party?
}
