package com.r3.dr.ledgersync.app.scheduling.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgersync.app.persistence.ReconciliationPersistenceFactory
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party

/**
 * Flow recording a failed reconciliation status on the responding side for a request initiated by [party].
 */
@StartableByService
class CreateFailedRespondingReconciliationStatusFlow(private val party: Party,
                                                     private val reason: String,
                                                     private val persistenceFactory: ReconciliationPersistenceFactory) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        // A persister is created per call from this flow's serviceHub. The reason is stored
        // against the initiating party, with isRequester passed as false.
        persistenceFactory.createPersister(serviceHub).persistFailedResultStatus(
                reason = reason,
                party = party,
                isRequester = false
        )
    }
}
