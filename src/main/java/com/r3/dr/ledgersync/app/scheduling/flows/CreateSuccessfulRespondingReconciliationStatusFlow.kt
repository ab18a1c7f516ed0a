package com.r3.dr.ledgersync.app.scheduling.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgersync.app.persistence.ReconciliationPersistenceFactory
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party

/**
 * Flow recording a successful reconciliation status on the responding side for a request initiated by [party].
 */
@StartableByService
class CreateSuccessfulRespondingReconciliationStatusFlow(private val party: Party,
                                                         private val persistenceFactory: ReconciliationPersistenceFactory) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        // An empty set of transaction ids is always stored for the responding side, and isRequester is
        // passed as false.
        persistenceFactory.createPersister(serviceHub).persistSuccessfulResultStatus(
                transactionIds = emptySet(),
                party = party,
                isRequester = false
        )
    }
}
