/*
 * Runs the initiating side of a set reconciliation with one counterparty, returning the
 * transaction ids that party holds and this node lacks. It first opens a session, waiting and
 * retrying while the other side reports too many incoming sessions. It then encodes the ids of the
 * transactions the ledger graph service returns for that party into a strata estimator and
 * receives back an estimated difference size. If that estimate is positive, a Reconciler works out
 * the difference, requesting invertible Bloom filters of a given shape through a fetcher callback.
 * A final Unit message closes the exchange.
 */
package com.r3.dr.ledgersync.app.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.common.extensions.tilNowAsStr
import com.r3.dr.common.extensions.toBigInteger
import com.r3.dr.common.util.ExponentialFallbackTimeoutGenerator
import com.r3.dr.common.util.FallbackTimeoutGenerator
import com.r3.dr.common.util.Sleeper
import com.r3.dr.ledgergraph.services.LedgerGraphService
import com.r3.dr.ledgersync.app.RetrySleeper
import com.r3.dr.ledgersync.app.exceptions.MaxIncomingSessionsExceededException
import com.r3.dr.ledgersync.app.exceptions.MaxMessageSizeExceededException
import com.r3.dr.ledgersync.app.services.ConfigurationService
import com.r3.dr.setrecon.IBFDataFetcher
import com.r3.dr.setrecon.InvertibleBloomFilter
import com.r3.dr.setrecon.Reconciler
import com.r3.dr.setrecon.StrataEstimator
import net.corda.core.crypto.SecureHash
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party
import net.corda.core.serialization.serialize
import org.slf4j.MarkerFactory
import java.time.Duration
import java.time.Instant

/**
 * The timeout generator and sleeper are constructor parameters so retry delays and waiting can be
 * swapped; the defaults are an ExponentialFallbackTimeoutGenerator with applyRandom set and a
 * RetrySleeper.
 */
@InitiatingFlow
@StartableByService
open class ReconcileWithPartyFlowInitiator(private val otherParty: Party,
                                           private val fallbackTimeoutGenerator: FallbackTimeoutGenerator = ExponentialFallbackTimeoutGenerator(applyRandom = true),
                                           private val sleeper: Sleeper = RetrySleeper()) : FlowLogic<Set<SecureHash>>() {
    private val marker = MarkerFactory.getMarker("ReconcileWithPartyFlow")
    @Suspendable
    override fun call(): Set<SecureHash> {
        val configurationService = serviceHub.cordaService(ConfigurationService::class.java)
        val ledgerGraphService = serviceHub.cordaService(LedgerGraphService::class.java)
        // The session is opened and its handshake completed before any ledger data is read, so
        // waiting on a busy counterparty happens first.
        val session = createSession(configurationService)

        logger.debug(marker, "LedgerGraph: Getting Common Transactions with Backchain for $otherParty.")
        val bcStartTime = Instant.now()
        val txes = ledgerGraphService.getCommonTransactionsWithBackchain(otherParty)
        logger.info(marker, "Getting transactions and their backchains for '$otherParty' took ${bcStartTime.tilNowAsStr()}.")
        if(logger.isDebugEnabled(marker)) logger.debug(marker, "LedgerGraph: Results for $otherParty -> $txes")

        // Our local transaction ids coerced to BigIntegers.
        val transactionIds = txes.map { it.txId.toBigInteger() }.toSet()
        if(logger.isDebugEnabled(marker)) logger.debug(marker, "LedgerSync: Txes coerced to BigInt for $otherParty -> $transactionIds")

        logger.debug(marker, "Sending strata estimator to $otherParty.")
        // The estimator is built from the whole local id set and sent as one message, so the other
        // side can estimate how many ids differ without receiving the ids themselves.
        val estimator = StrataEstimator()
        estimator.encode(transactionIds)
        session.send(estimator)

        // The estimate is used as the counterparty sent it; zero or a negative value skips
        // reconciliation below.
        val estimatedDiffSize = session.receive<Int>().fromUntrustedWorld

        logger.debug(marker, "Got result of strata estimators: $estimatedDiffSize.")

        // The fetcher closes over session, so every filter exchange the Reconciler triggers runs
        // on the session opened above.
        val reconciler = Reconciler(configurationService.maxNumberOfFilterAttempts,
            object : IBFDataFetcher {
                @Suspendable
                override fun fetch(ibfSize: Int, numberOfHashFunctions: Int): InvertibleBloomFilter {
                    logger.trace(marker, "Requesting IBF.")
                    // Send an empty IBF of the requested shape and receive the other party's filled one.
                    val ibf = InvertibleBloomFilter(ibfSize, numberOfHashFunctions)
                    val ibfSerializationTime = Instant.now()
                    val serializedIBF = ibf.serialize()
                    logger.info("IBF serialization took ${ibfSerializationTime.tilNowAsStr()}.")
                    // When even the empty filter reaches the network's maximum message size, a
                    // Unit goes out in place of the filter and the flow fails with the serialized
                    // and permitted sizes.
                    if (serializedIBF.size >= serviceHub.networkParameters.maxMessageSize) {
                        session.send(Unit)
                        throw MaxMessageSizeExceededException(serializedIBF.size, serviceHub.networkParameters.maxMessageSize)
                    }
                    val ibfSendReceiveStartTime = Instant.now()
                    // The finally block logs the timing whether the send and receive succeed or
                    // throw.
                    try {
                        session.send(ibf)
                        return session.receive<InvertibleBloomFilter>().fromUntrustedWorld
                    } finally {
                        logger.info("IBF send/receive with '$otherParty' took ${ibfSendReceiveStartTime.tilNowAsStr()}.")
                    }
                }
            }
        )

        val reconciliationStartTime = Instant.now()
        val missingTxes = if (estimatedDiffSize > 0) { // Don't even bother starting the reconciliation if no differences found.
            logger.debug(marker, "Reconciling...")
            val reconciliationResult = reconciler.reconcile(transactionIds, estimatedDiffSize)
            // Only the ids missing at this initiator are kept; the reconciliation result is not
            // used for ids the other side lacks.
            reconciliationResult.missingAtInitiatorHashes
        } else {
            logger.info(marker, "No differences found when reconciling with $otherParty.")
            emptySet()
        }
        logger.info(marker, "Reconciliation exchange with '$otherParty' took ${reconciliationStartTime.tilNowAsStr()}.")

        if(logger.isDebugEnabled(marker)) logger.debug(marker, "LedgerSync: $otherParty has these txes that we don't -> $missingTxes")

        logger.debug(marker, "Sending shutdown signal to $otherParty.")
        // Sent on both paths, including when no reconciliation ran, as the closing message of the
        // exchange.
        session.send(Unit)

        // Return the difference
        logger.debug(marker, "Returning results.")
        return missingTxes
    }
    @Suspendable
    private fun createSession(configurationService: ConfigurationService): FlowSession {
        val retryTimeout: Duration = configurationService.reconciliationRetryAttemptTimeout
        var retryElapsedTime = Duration.ZERO
        var retryAttempt = 0
        var session: FlowSession
        // Each attempt initiates a fresh session; only MaxIncomingSessionsExceededException is
        // retried, and only while the total waited time is below the retry timeout, while any
        // other failure is logged and rethrown.
        while (true) {
            session = initiateFlow(otherParty)
            try {
                session.send(Unit) // We are using this dummy message in order to establish the connection
                session.receive<Unit>()
                break
            } catch (e: Exception) {
                if (e is MaxIncomingSessionsExceededException && retryElapsedTime < retryTimeout) {
                    // there is retry timeout left so we can wait for it to be available
                    var sleepTime = fallbackTimeoutGenerator.getNext(retryAttempt++)
                    // Example: with a 60s timeout, 50s already waited and a generated delay of
                    // 30s, the sleep is cut to 10s, elapsed reaches 60s, and the next such failure
                    // is rethrown.
                    if (retryElapsedTime.plus(sleepTime) > retryTimeout) sleepTime = retryTimeout.minus(retryElapsedTime) // so that it can be interrupted at the retry timout
                    retryElapsedTime = retryElapsedTime.plus(sleepTime)
                    logger.warn(marker, "Got '${e.message}' when trying to reconcile with $otherParty." +
                        "Trying again in ${sleepTime.seconds}s.")
                    logger.debug(marker, "Sleep for $sleepTime up to max $retryTimeout. Elapsed: $retryElapsedTime.")
                    sleepCycle(sleepTime)
                } else {
                    logger.error(marker, "Could not reconcile with $otherParty due to a returned exception \"${e.message}\"")
                    throw e
                }
            }
        }
        return session
    }

    @Suspendable
    private fun sleepCycle(time: Duration) {
        // - instead of sleeping all in one go we sleep in intervals of at most 5 min
        // - the last sleep can be shorter
        var sleepTime = time
        var sleepInterval = Duration.ofMinutes(5)
        // Example: 12 minutes is slept as 5, 5 and then 2 minutes; a zero or negative duration
        // does not sleep at all.
        while (sleepTime > Duration.ZERO) {
            if (sleepTime < sleepInterval) sleepInterval = sleepTime
            sleepTime = sleepTime.minus(sleepInterval)
            sleeper.sleep(sleepInterval)
        }
    }
}
