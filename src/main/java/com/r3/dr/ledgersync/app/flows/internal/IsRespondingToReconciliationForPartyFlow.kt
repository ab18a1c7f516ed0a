/*
 * Flow that returns the local ReconciliationService's isRespondingToReconciliationForParty answer
 * for the given party, with no messaging to other nodes.
 */
package com.r3.dr.ledgersync.app.flows.internal

import com.r3.dr.ledgersync.app.services.ReconciliationService
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party

@StartableByRPC
@StartableByService
internal class IsRespondingToReconciliationForPartyFlow(private val party: Party) : FlowLogic<Boolean>() {

    override fun call(): Boolean {
        return serviceHub.cordaService(ReconciliationService::class.java).isRespondingToReconciliationForParty(party)
    }
}
