/*
 * Fronts reconciliation scheduling for the node: flows ask it to launch outgoing reconciliations,
 * add or kill waiters, and query what is scheduled or responding. Every method, and the waiting
 * count, first runs processOrphans, so reconciliations saved to persistence are handed to the
 * scheduler before any query or change. The scheduler and rate limiter are built lazily from
 * ConfigurationService, and the scheduler and orphan loader share one persistence factory.
 */
package com.r3.dr.ledgersync.app.services

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.common.util.RequestLimiter
import com.r3.dr.ledgersync.app.DefaultFlowStarter
import com.r3.dr.ledgersync.app.DefaultPartyResolver
import com.r3.dr.ledgersync.app.DefaultPersistenceFactory
import com.r3.dr.ledgersync.app.DefaultReconciliationWork
import com.r3.dr.ledgersync.app.DefaultSerializer
import com.r3.dr.ledgersync.app.exceptions.ReconciliationAlreadyScheduledException
import com.r3.dr.ledgersync.app.scheduling.OrphanedReconciliationLoader
import com.r3.dr.ledgersync.app.scheduling.ReconciliationScheduler
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import net.corda.core.flows.StateMachineRunId
import net.corda.core.identity.Party
import net.corda.core.node.AppServiceHub
import net.corda.core.node.services.CordaService
import net.corda.core.serialization.SingletonSerializeAsToken
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

@CordaService
class ReconciliationService(private val appServiceHub: AppServiceHub) : SingletonSerializeAsToken() {
    private val logger: Logger = LogManager.getLogger()
    /**
     * Guards orphansLoaded, so concurrent first calls run the orphan load only once.
     */
    private val orphanLoaderLock = ReentrantLock()
    private var orphansLoaded = false

    /**
     * Resolved on first access rather than during construction.
     */
    private val configuration by lazy { appServiceHub.cordaService(ConfigurationService::class.java) }

    private val persistenceFactory = DefaultPersistenceFactory(DefaultSerializer())

    /**
     * Public per-Party limiter that allows the configured maximum number of requests in each
     * configured time period.
     */
    val responseLimiter by lazy {
        RequestLimiter<Party>(
                (configuration.maximumNumberOfAllowedRequestsPerTimeWindow).toLong(),
                configuration.reconciliationRequestLimitTimePeriod
        )
    }

    private val scheduler by lazy {
        ReconciliationScheduler(
                persistenceFactory,
                DefaultFlowStarter(appServiceHub),
                DefaultReconciliationWork(),
                configuration.maxNumberOfParallelReconciliationRequests
        )
    }

    /**
     * Built eagerly, but it only runs through processOrphans, which passes it the scheduler.
     */
    private val orphanLoader = OrphanedReconciliationLoader(
            persistenceFactory,
            DefaultFlowStarter(appServiceHub),
            DefaultPartyResolver(appServiceHub.networkMapCache)
    )

    /**
     * Reading this property may trigger the one-time orphan load.
     */
    val numberOfWaitingReconciliations get() = processOrphans().let { scheduler.numberOfWaitingReconciliations }

    fun isReconciliationScheduledForParty(party: Party) = processOrphans().let { scheduler.isScheduledForParty(party) }

    fun isRespondingToReconciliationForParty(party: Party) = processOrphans().let { scheduler.isRespondingToParty(party) }

    @Suspendable
    fun addRespondingWaiterFor(party: Party, stateMachineRunId: StateMachineRunId) = processOrphans().let {
        logger.debug("Incoming reconciliation for $party")
        scheduler.createIncomingReconciliationWaiter(party, stateMachineRunId)
    }

    fun killReconciliation(party: Party) {
        processOrphans()
        scheduler.killReconciliationThreads(party)
    }

    fun killOrphanWaiterFor(party: Party, isRequester: Boolean) {
        processOrphans()
        // A requester owns the outgoing waiter and a responder owns the incoming one.
        if(isRequester)
            scheduler.killOutgoingWaiter(party)
        else
            scheduler.killIncomingWaiter(party)
    }

    fun killRespondingWaiterFor(party: Party, failed: Boolean, failureMessage: String? = null) {
        processOrphans()
        logger.debug("Incoming reconciliation for $party completed.")
        scheduler.killIncomingReconciliation(party, failed, failureMessage)
    }

    @Suspendable
    fun launchReconciliations(otherParties: List<Party>) {
        processOrphans()
        logger.info("Reconciliation requested for $otherParties.")
        otherParties.forEach {
            // Any of this node's own identities is skipped with an error log, and the remaining
            // parties are still scheduled.
            if (appServiceHub.myInfo.legalIdentities.contains(it)) {
                logger.error("A node cannot reconcile with itself.")
                return@forEach
            }
            try {
                scheduler.scheduleOutgoingReconciliation(it)
            } catch (e: ReconciliationAlreadyScheduledException) {
                logger.warn(e.message)
            }
        }
    }

    // Loads persisted reconciliations into the scheduler once, on first use
    private fun processOrphans() {
        orphanLoaderLock.withLock {
            if (!orphansLoaded) {
                orphanLoader.load(scheduler)
                // Set only after load returns, so if load throws, the next call tries again.
                orphansLoaded = true
            }
        }
    }
}
