/*
 * Lists stored reconciliation statuses for the side chosen by isRequester, optionally narrowed to
 * one party and to one last-reconciliation outcome. The flow reads every status for that side from
 * a repository built on the node's services, then applies each filter only when its argument is
 * non-null.
 */
package com.r3.dr.ledgersync.app.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatus
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusRepository
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party

@StartableByRPC
@StartableByService
class GetReconciliationStatusesFlow(private val party: Party?, private val lastReconciliationStatus: ReconciliationStatusFlags?, private val isRequester: Boolean = true) : FlowLogic<List<ReconciliationStatus>>() {
    @Suspendable
    override fun call(): List<ReconciliationStatus> {
        val repository = ReconciliationStatusRepository(serviceHub)
        // Parties are matched by comparing the stored name string with the party's toString, and a
        // null filter argument keeps every row.
        return repository.getStatuses(isRequester)
            .filter { party?.let { p -> it.partyName == p.toString() } ?: true  }
            .filter { lastReconciliationStatus?.let { s -> it.lastReconciliationStatus == s } ?: true }
            .toList()
    }
}
