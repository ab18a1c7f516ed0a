/*
 * Runs reconciliation status persistence and the initiator's retry loop on nodes of a test
 * network. Bank A's persister writes the status row it keeps about Bank B, and row() reads that
 * row back, so the effect of each step is checked before the next call. Bank B allows one parallel
 * reconciliation request, and the last test fills that limit so Bank B refuses a new initiator.
 */
package com.r3.dr.ledgersync

import com.r3.dr.awaitUntil
import com.r3.dr.common.util.ExponentialFallbackTimeoutGenerator
import com.r3.dr.common.util.Sleeper
import com.r3.dr.ledgersync.app.DefaultPersistenceFactory
import com.r3.dr.ledgersync.app.DefaultSerializer
import com.r3.dr.ledgersync.app.exceptions.MaxIncomingSessionsExceededException
import com.r3.dr.ledgersync.app.extensions.deserializeAndGetReconciliationResult
import com.r3.dr.ledgersync.app.flows.ReconcileWithPartyFlowInitiator
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags.DIFFERENCES_FOUND
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags.DIFFERENCES_NOT_FOUND
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags.FAILED
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags.IN_PROGRESS
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags.STOPPED
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusRepository
import com.r3.dr.ledgersync.app.scheduling.flows.CreateInitialRespondingReconciliationStatusFlow
import com.r3.dr.newNetwork
import com.r3.dr.run
import java.time.Duration
import java.util.UUID
import net.corda.core.crypto.SecureHash
import net.corda.core.flows.StateMachineRunId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LedgerSyncRulesTest {
    private val network = newNetwork()
    private val node = network.createNode("Bank A")
    private val peer = network.createNode("Bank B", mapOf("maxNumberOfParallelReconciliationRequests" to 1))
    private val persister = DefaultPersistenceFactory(DefaultSerializer()).createPersister(node)
    private val difference = setOf(SecureHash.sha256(byteArrayOf(1)))

    private fun row() = ReconciliationStatusRepository(node).getStatus(peer.party)
    private fun runId() = StateMachineRunId(UUID.randomUUID())

    @Test
    fun `a status moves through its runs and keeps the last success`() {
        // A result can be stored only once an initial status row exists for the party.
        assertThrows(NoSuchElementException::class.java) { persister.persistSuccessfulResultStatus(difference, peer.party) }
        val first = runId()
        persister.persistInitialStatus(peer.party, first)
        assertEquals(IN_PROGRESS to first.uuid.toString(), row().let { it.lastReconciliationStatus to it.stateMachineRunId })
        assertTrue(persister.partyHasPersistedInProgressStatus(peer.party, true))
        persister.persistSuccessfulResultStatus(difference, peer.party)
        val succeeded = row()
        assertEquals(listOf(DIFFERENCES_FOUND, DIFFERENCES_FOUND), listOf(succeeded.lastReconciliationStatus, succeeded.lastSuccessfulReconciliationStatus))
        assertEquals(difference, succeeded.deserializeAndGetReconciliationResult())
        // A success sets the last and the last successful fields together, with the same finish
        // time.
        assertEquals(succeeded.lastReconciliationTimeFinished, succeeded.lastSuccessfulReconciliationTimeFinished)

        persister.persistInitialStatus(peer.party, runId())
        // A new run clears the previous run's finish time.
        assertNull(row().lastReconciliationTimeFinished)
        persister.persistFailedResultStatus("broken", peer.party, true)
        val failed = row()
        assertEquals(FAILED to "broken", failed.lastReconciliationStatus to failed.lastReconciliationError)
        // A failure records its error but keeps the last successful status and the stored result
        // of that success.
        assertEquals(DIFFERENCES_FOUND to difference, failed.lastSuccessfulReconciliationStatus to failed.deserializeAndGetReconciliationResult())

        persister.persistStoppedResultStatus(peer.party, true)
        // After the failure no run is in progress, so stopping leaves FAILED; only an in-progress
        // run becomes STOPPED.
        assertEquals(FAILED, row().lastReconciliationStatus)
        persister.persistInitialStatus(peer.party, runId())
        persister.persistStoppedResultStatus(peer.party, true)
        assertEquals(STOPPED, row().lastReconciliationStatus)
        persister.persistInitialStatus(peer.party, runId())
        persister.persistSuccessfulResultStatus(emptySet(), peer.party)
        // An empty set of differences counts as DIFFERENCES_NOT_FOUND.
        assertEquals(DIFFERENCES_NOT_FOUND, row().lastReconciliationStatus)
    }

    @Test
    fun `a refresh moves the overall status only while it mirrors the last success`() {
        persister.persistInitialStatus(peer.party, runId())
        persister.persistSuccessfulResultStatus(difference, peer.party)
        // Here the last status mirrors the last success, so an empty refresh moves both to
        // DIFFERENCES_NOT_FOUND.
        persister.updateRefreshedReconciliationStatus(row(), emptySet())
        assertEquals(DIFFERENCES_NOT_FOUND to DIFFERENCES_NOT_FOUND, row().let { it.lastReconciliationStatus to it.lastSuccessfulReconciliationStatus })

        persister.persistSuccessfulResultStatus(difference, peer.party)
        persister.persistFailedResultStatus("broken", peer.party, true)
        // After a failure the two statuses differ, so the refresh updates only the last successful
        // status and FAILED stays.
        persister.updateRefreshedReconciliationStatus(row(), emptySet())
        assertEquals(FAILED to DIFFERENCES_NOT_FOUND, row().let { it.lastReconciliationStatus to it.lastSuccessfulReconciliationStatus })
    }

    @Test
    fun `a refused initiator sleeps in steps of at most five minutes until its retry timeout, then fails`() {
        // Bank B records one responding reconciliation with Bank C, which fills its limit of one,
        // and is restarted before Bank D tries to reconcile with it.
        val busy = peer.apply {
            run(CreateInitialRespondingReconciliationStatusFlow(network.createNode("Bank C").party, runId(), DefaultPersistenceFactory(DefaultSerializer())))
        }.restart()
        val slept = mutableListOf<Long>()
        // Records each requested sleep in minutes and returns at once instead of waiting.
        val sleeper = object : Sleeper {
            override fun sleep(duration: Duration): Nothing? {
                slept += duration.toMinutes()
                return null
            }
        }
        val retrying = network.createNode("Bank D", mapOf("maxReconciliationRetryAttemptTimeout" to "20m"))
        assertThrows(MaxIncomingSessionsExceededException::class.java) {
            retrying.run(ReconcileWithPartyFlowInitiator(busy.party, ExponentialFallbackTimeoutGenerator(), sleeper))
        }
        // The sleeps add up to the 20-minute timeout: the generator's first delay of 12 minutes is
        // slept as 5, 5 and 2, and then only 8 of the next 14 minutes are slept, as 5 and 3,
        // before the flow fails.
        assertEquals(listOf(5L, 5L, 2L, 5L, 3L), slept)
    }
}
