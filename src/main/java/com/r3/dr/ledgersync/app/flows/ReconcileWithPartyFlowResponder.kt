/*
 * Answers a set reconciliation request from one counterparty. It first checks a per-counterparty
 * rate limit and registers a responding waiter. Then it completes a handshake and gathers the ids
 * of transactions, with their backchains, that it shares with the counterparty. It sends back the
 * initiator's strata estimator decoded against its own, and then fills each invertible Bloom
 * filter it receives with its ids and returns it. The initiator drives the loop: a filter message
 * gets a filled filter in reply, while a Unit message ends the flow normally, and any exception
 * marks the waiter as failed before being rethrown.
 */
package com.r3.dr.ledgersync.app.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.common.extensions.tilNowAsStr
import com.r3.dr.common.extensions.toBigInteger
import com.r3.dr.common.persistence.ContentFlusher
import com.r3.dr.common.persistence.FlowSleepFlusher
import com.r3.dr.ledgergraph.services.LedgerGraphService
import com.r3.dr.ledgersync.app.exceptions.MaxFilterFlowRequestsExceeded
import com.r3.dr.ledgersync.app.exceptions.MaxMessageSizeExceededException
import com.r3.dr.ledgersync.app.exceptions.RateLimitExceededException
import com.r3.dr.ledgersync.app.services.ConfigurationService
import com.r3.dr.ledgersync.app.services.ReconciliationService
import com.r3.dr.setrecon.InvertibleBloomFilter
import com.r3.dr.setrecon.StrataEstimator
import java.time.Duration
import java.time.Instant
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.serialization.serialize
import org.slf4j.MarkerFactory

/**
 * Second part of the set reconciliation protocol.
 * This flow is always initiated by [ReconcileWithPartyFlowInitiator].
 * @property session Reconciliation session with the caller.
 */
@InitiatedBy(ReconcileWithPartyFlowInitiator::class)
open class ReconcileWithPartyFlowResponder(private val session: FlowSession) : FlowLogic<Unit>() {
    /**
     * Used only on the failure path, just before the exception is rethrown.
     */
    private val flusher: ContentFlusher = FlowSleepFlusher()
    private val marker = MarkerFactory.getMarker("ReconcileWithPartyFlow")

    @Suspendable
    override fun call() {
        val counterparty = session.counterparty
        val configurationService = serviceHub.cordaService(ConfigurationService::class.java)
        val reconciliationService = serviceHub.cordaService(ReconciliationService::class.java)
        val ledgerGraphService = serviceHub.cordaService(LedgerGraphService::class.java)
        logger.info(marker, "Incoming reconciliation requested from $counterparty.")

        // Check restrictions
        if (reconciliationService.responseLimiter.isExceedingLimit(counterparty)) {
            // Thrown before the waiter is registered, so no kill call is needed for a rejected
            // request.
            throw RateLimitExceededException("Too many reconciliation request from $counterparty. " +
                    "The limit is ${reconciliationService.responseLimiter.maxEvents} per " +
                    "${reconciliationService.responseLimiter.timeWindow.seconds} seconds.")
        }

        // Registered before any data is exchanged; every exit below kills it again, with false
        // after a Unit message and with true plus the message for any exception.
        reconciliationService.addRespondingWaiterFor(counterparty, runId)

        // Handshake with the initiator before exchanging data.
        try {
            // The initiator speaks first, so this receive and send must mirror its order or both
            // sides block.
            session.receive<Unit>()
            session.send(Unit)

            val bcStartTime = Instant.now()
            // Ids are turned into a set of BigInteger so that the estimator and every filter
            // encode the same values without duplicates.
            val transactionIds = ledgerGraphService.getCommonTransactionsWithBackchain(counterparty)
                    .map { it.txId.toBigInteger() }
                    .toSet()
            logger.info(marker, "Getting transactions and their backchains for '$counterparty' took " +
                    "${bcStartTime.tilNowAsStr()}.")
            logger.debug(marker, "Computing estimated diff size.")

            // Receive their estimator.
            val theirEstimator = session.receive<StrataEstimator>().unwrap { it }

            val estimator = StrataEstimator()
            estimator.encode(transactionIds)

            // The reply is whatever decoding the initiator's estimator against this side's
            // estimator yields; the initiator uses it to size its first filter.
            session.send(theirEstimator.decode(estimator))

            // They can try multiple times to build IBF of the right size.
            val maxIbfFlows = configurationService.maxNumberOfFilterAttempts + 1
            for (i in 0 until maxIbfFlows) {
                // A message that is neither a filter nor Unit matches no branch, yet it still uses
                // up one iteration.
                val obj = session.receive<Any>().unwrap { it }
                when (obj) {
                    is InvertibleBloomFilter -> {
                        logger.trace(marker, "Sending IBF.")
                        // The received filter is filled in place and then sent back as the same
                        // object.
                        obj.addAll(transactionIds)

                        val ibfSerializationTime = Instant.now()
                        val bytesNeeded = obj.serialize().size
                        logger.info("IBF serialization took ${ibfSerializationTime.tilNowAsStr()}.")

                        // The comparison is strict, so a serialized filter of exactly
                        // maxMessageSize bytes is rejected.
                        if (bytesNeeded < serviceHub.networkParameters.maxMessageSize) {
                            session.send(obj)
                        } else {
                            throw MaxMessageSizeExceededException(
                                    bytesNeeded,
                                    serviceHub.networkParameters.maxMessageSize
                            )
                        }
                    }
                    // The initiating flow might terminate this flow at any time.
                    // End responding flow gracefully
                    is Unit -> {
                        logger.info(marker, "Incoming reconciliation request completed for $counterparty.")
                        reconciliationService.killRespondingWaiterFor(counterparty, false)
                        return
                    }
                }
            }

            sleep(Duration.ofMillis(1))
            // Reached only when every allowed receive was used up without a closing Unit; the
            // catch below then handles it like any other failure.
            throw MaxFilterFlowRequestsExceeded("Maximum number of filter flow requests ($maxIbfFlows) exceeded.")

        } catch (e: Exception) {
            logger.error(marker, "Incoming reconciliation failed due to an exception.")
            reconciliationService.killRespondingWaiterFor(counterparty, true, e.message)
            flusher.flush()
            throw e
        }
    }
}
