/*
 * Records the responding-side status for a reconciliation started by party, using a persister
 * built from this flow's serviceHub.
 */
package com.r3.dr.ledgersync.app.scheduling.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgersync.app.persistence.ReconciliationPersistenceFactory
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByService
import net.corda.core.flows.StateMachineRunId
import net.corda.core.identity.Party

/**
 * Flow recording the initial reconciliation status on the responding side for a request initiated by [party].
 */
@StartableByService
class CreateInitialRespondingReconciliationStatusFlow(private val party: Party,
                                                      private val stateMachineRunId: StateMachineRunId,
                                                      private val persistenceFactory: ReconciliationPersistenceFactory) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        // The stored run id is the one passed in by the caller, not this flow's own runId, so the
        // status is tied to whichever run the caller chose.
        persistenceFactory.createPersister(serviceHub).persistRespondingStatus(
                party = party,
                stateMachineRunId = stateMachineRunId
        )
    }
}
