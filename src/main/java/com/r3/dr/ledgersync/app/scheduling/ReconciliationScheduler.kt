package com.r3.dr.ledgersync.app.scheduling

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.common.util.concurrent.newLoggedFixedThreadPool
import com.r3.dr.ledgersync.app.exceptions.MaxIncomingSessionsExceededException
import com.r3.dr.ledgersync.app.node.FlowStarter
import com.r3.dr.ledgersync.app.persistence.ReconciliationPersistenceFactory
import com.r3.dr.ledgersync.app.scheduling.flows.CreateFailedRespondingReconciliationStatusFlow
import com.r3.dr.ledgersync.app.scheduling.flows.CreateInitialRespondingReconciliationStatusFlow
import com.r3.dr.ledgersync.app.scheduling.flows.CreateSuccessfulRespondingReconciliationStatusFlow
import com.r3.dr.ledgersync.app.scheduling.flows.ScheduledReconciliationWorkFlow
import net.corda.core.flows.StateMachineRunId
import net.corda.core.identity.Party
import net.corda.core.utilities.getOrThrow
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Runs outgoing reconciliations on at most [maxNumberOfParallelReconciliations] threads, admits
 * incoming ones while fewer than that many reconciliations are active, and records the responding
 * side's status.
 */
class ReconciliationScheduler(private val persistenceFactory: ReconciliationPersistenceFactory,
                              private val flowStarter: FlowStarter,
                              private val reconciliationWork: ScheduledReconciliationWork,
                              private val maxNumberOfParallelReconciliations: Int) {

    private val logger: Logger = LogManager.getLogger()
    private val stateManager = ReconciliationStateManager()
    private val threadPool = newLoggedFixedThreadPool(maxNumberOfParallelReconciliations, logger)

    /**
     * Active reconciliations in both directions: those scheduled and not yet ended, and those
     * reloaded after a restart.
     */
    val numberOfWaitingReconciliations: Int get() = stateManager.getActiveReconciliationsCount()

    fun isScheduledForParty(party: Party) = stateManager.hasOutgoingReconciliationForParty(party)

    fun isRespondingToParty(party: Party) = stateManager.hasIncomingReconciliationForParty(party)

    /**
     * Refused when the parallel limit is reached or when [party] already has an incoming
     * reconciliation; otherwise its responding status is recorded before this returns.
     */
    @Suspendable
    fun createIncomingReconciliationWaiter(party: Party, stateMachineRunId: StateMachineRunId) {
        stateManager.withSharedStateLock {
            if (stateManager.getActiveReconciliationsCount() >= maxNumberOfParallelReconciliations) {
                throw MaxIncomingSessionsExceededException()
            }
            stateManager.addPartyToIncomingReconciliations(party)
        }
        flowStarter.startFlow(CreateInitialRespondingReconciliationStatusFlow(party, stateMachineRunId, persistenceFactory))
                .returnValue.getOrThrow()
    }

    /**
     * Throws ReconciliationAlreadyScheduledException when [party] already has an outgoing
     * reconciliation. Cancelling the task kills the flow it started.
     */
    fun scheduleOutgoingReconciliation(party: Party) {
        stateManager.withSharedStateLock {
            stateManager.addPartyToOutgoingReconciliations(party, false)
            val future = threadPool.submit {
                val returnValue = flowStarter.startFlow(
                        ScheduledReconciliationWorkFlow(party, reconciliationWork, persistenceFactory)).returnValue
                try {
                    returnValue.getOrThrow()
                } catch (e: InterruptedException) {
                    returnValue.cancel(true)
                }
            }
            stateManager.addCancellableFutureForOutgoingReconciliationTask(future, party)
        }
    }

    /**
     * A reconciliation that was in progress when the node stopped stands as a waiter until it ends
     * or is stopped.
     */
    fun queueOrphanedReconciliationWaiter(party: Party, isOutgoing: Boolean) {
        if (isOutgoing) {
            stateManager.addPartyToOutgoingReconciliations(party, true)
        } else {
            stateManager.addPartyToIncomingReconciliations(party)
        }
    }

    fun killReconciliationThreads(party: Party) {
        stateManager.withSharedStateLock {
            stateManager.cancelOutgoingReconciliationTask(party)
            stateManager.removePartyFromOutgoingReconciliations(party, true)
            stateManager.removePartyFromIncomingReconciliations(party)
        }
    }

    fun killOutgoingWaiter(party: Party) {
        stateManager.removePartyFromOutgoingReconciliations(party, true)
    }

    fun killIncomingWaiter(party: Party) {
        stateManager.removePartyFromIncomingReconciliations(party)
    }

    @Suspendable
    fun killIncomingReconciliation(party: Party, failed: Boolean, failureMessage: String?) {
        stateManager.removePartyFromIncomingReconciliations(party)
        val flow = if (failed) {
            CreateFailedRespondingReconciliationStatusFlow(party, failureMessage ?: "", persistenceFactory)
        } else {
            CreateSuccessfulRespondingReconciliationStatusFlow(party, persistenceFactory)
        }
        flowStarter.startFlow(flow).returnValue.getOrThrow()
    }
}
