/*
 * Turns a party name string into its Party identity.
 */
package com.r3.dr.ledgersync.app.node

import net.corda.core.identity.Party

interface PartyResolver {
    fun resolve(partyName: String): Party
}
