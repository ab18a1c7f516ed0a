/*
 * Looks up the one reconciliation status recorded for a party by running the general status query
 * with no status filter.
 */
package com.r3.dr.ledgersync.app.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatus
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party

@StartableByRPC
@StartableByService
class GetReconciliationStatusForPartyFlow(private val party: Party, private val isRequester: Boolean = true) : FlowLogic<ReconciliationStatus?>() {
    @Suspendable
    override fun call(): ReconciliationStatus? {
        // Yields null when nothing matches, and also when more than one status matches the party.
        return subFlow(GetReconciliationStatusesFlow(party, null, isRequester)).singleOrNull()
    }
}
