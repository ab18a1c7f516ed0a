/*
 * Maps a legal name string to the Party known to the node's network map cache.
 */
package com.r3.dr.ledgersync.app

import com.r3.dr.ledgersync.app.exceptions.NoSuchPartyException
import com.r3.dr.ledgersync.app.node.PartyResolver

import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.node.services.NetworkMapCache

class DefaultPartyResolver(private val networkMapCache: NetworkMapCache) : PartyResolver {

    override fun resolve(partyName: String): Party {
        // A malformed name fails in CordaX500Name.parse; a well-formed name with no peer in the
        // cache becomes NoSuchPartyException.
        return networkMapCache.getPeerByLegalName(CordaX500Name.parse(partyName))
            ?: throw NoSuchPartyException(partyName)
    }
}
