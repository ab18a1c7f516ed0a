/*
 * Recovers reconciliations persisted as IN_PROGRESS so a scheduler can monitor them. load runs
 * GetReconciliationStatusesFlow twice, once for requester-side records and once for responder-side
 * records. It resolves each party name and queues an orphaned waiter flagged as outgoing or
 * incoming. Each instance permits load to run only once.
 */
package com.r3.dr.ledgersync.app.scheduling

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgersync.app.flows.GetReconciliationStatusesFlow
import com.r3.dr.ledgersync.app.node.FlowStarter
import com.r3.dr.ledgersync.app.node.PartyResolver
import com.r3.dr.ledgersync.app.persistence.ReconciliationPersistenceFactory
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags
import net.corda.core.utilities.getOrThrow
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.util.concurrent.atomic.AtomicBoolean

class OrphanedReconciliationLoader(
        private val persistenceFactory: ReconciliationPersistenceFactory,
        private val flowStarter: FlowStarter,
        private val partyResolver: PartyResolver) {

    private val logger: Logger = LogManager.getLogger()
    /**
     * Flipped atomically by the first load call, so any later or concurrent call throws before
     * querying.
     */
    private val loadCalled = AtomicBoolean(false)

    @Suspendable
    private fun getOutgoingInProgressReconciliationParties(): Set<String> {
        // A null party queries every party. getOrThrow waits for the flow and rethrows its
        // failure, so load stops before queueing anything. toSet collapses duplicate names.
        return flowStarter.startFlow(GetReconciliationStatusesFlow(party = null,
                lastReconciliationStatus = ReconciliationStatusFlags.IN_PROGRESS,
                isRequester = true)).returnValue.getOrThrow()
                .map { it.partyName }
                .toSet()
    }

    @Suspendable
    private fun getIncomingInProgressReconciliationParties(): Set<String> {
        return flowStarter.startFlow(GetReconciliationStatusesFlow(party = null,
                lastReconciliationStatus = ReconciliationStatusFlags.IN_PROGRESS,
                isRequester = false)).returnValue.getOrThrow()
                .map { it.partyName }
                .toSet()
    }

    @Suspendable
    fun load(scheduler: ReconciliationScheduler) {
        if (loadCalled.getAndSet(true)) {
            throw IllegalStateException("Already loaded.")
        }
        logger.info("Retrieving list of persisted IN_PROGRESS reconciliations.")
        val outgoingInProgress = getOutgoingInProgressReconciliationParties()
        val incomingInProgress = getIncomingInProgressReconciliationParties()
        outgoingInProgress.forEach {
            // True marks an outgoing waiter. The false below marks an incoming one, so a name in
            // both sets gets two waiters.
            scheduler.queueOrphanedReconciliationWaiter(partyResolver.resolve(it), true)
        }
        incomingInProgress.forEach {
            scheduler.queueOrphanedReconciliationWaiter(partyResolver.resolve(it), false)
        }
        // The set union lists a party found in both directions once.
        logger.info("Monitoring IN_PROGRESS reconciliations found for: ${outgoingInProgress + incomingInProgress}.")
    }
}
