package com.r3.dr

import com.r3.dr.common.persistence.NodeDatabaseRepository
import com.r3.dr.ledgergraph.services.LedgerGraphJMXService
import com.r3.dr.ledgergraph.services.LedgerGraphService
import com.r3.dr.ledgersync.app.DefaultPersistenceFactory
import com.r3.dr.ledgersync.app.DefaultSerializer
import com.r3.dr.ledgersync.app.extensions.deserializeAndGetReconciliationResult
import com.r3.dr.ledgersync.app.flows.GetReconciliationStatusesFlow
import com.r3.dr.ledgersync.app.flows.RefreshReconciliationStatusesFlow
import com.r3.dr.ledgersync.app.flows.ScheduleReconciliationFlow
import com.r3.dr.ledgersync.app.flows.StopReconciliationForPartyFlow
import com.r3.dr.ledgersync.app.flows.internal.IsReconciliationScheduledForPartyFlow
import com.r3.dr.ledgersync.app.flows.internal.IsRespondingToReconciliationForPartyFlow
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatus
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags.DIFFERENCES_FOUND
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags.DIFFERENCES_NOT_FOUND
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags.FAILED
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags.IN_PROGRESS
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags.STOPPED
import com.r3.dr.ledgersync.app.scheduling.flows.CreateInitialRespondingReconciliationStatusFlow
import com.r3.dr.ledgersync.app.services.ConfigurationService
import com.r3.dr.ledgersync.app.services.JMXService
import java.time.Duration
import java.util.UUID
import javax.management.ObjectName
import net.corda.core.contracts.StateRef
import net.corda.core.crypto.SecureHash
import net.corda.core.flows.StateMachineRunId
import net.corda.core.identity.AnonymousParty
import net.corda.core.identity.Party
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.StandInNode
import com.r3.dr.ledgergraph.services.ConfigurationService as LedgerGraphConfigurationService

/** One test for each job of the CorDapp, on stand-in nodes, through its flows, services and beans. */
class JobsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own network, and
     * newNetwork clears both beans for that network's first node.
     */
    private val network = newNetwork()

    /** Bank A and B share two transactions that A lacks; A and C hold the same. */
    private inner class Reconciled {
        // a is created before b and c, so it is the first node of the network and owns the JMX
        // beans that later tests read.
        val a = network.createNode("Bank A")
        val b = network.createNode("Bank B")
        val c = network.createNode("Bank C")
        private val shared = tx(listOf(a.party, b.party))
        // The first transaction spends output 0 of shared, and the second is held by b and a. b
        // records both and a records neither, so they are exactly what a lacks of what it shares
        // with b.
        val lacked = listOf(tx(listOf(a.party, b.party), inputs = listOf(StateRef(shared.id, 0))), tx(listOf(b.party, a.party)))

        init {
            val withC = tx(listOf(a.party, c.party))
            a.recordTransactions(shared, withC)
            // b's transaction with c is not shared with a, so it must not appear in a's result.
            b.recordTransactions(shared, *lacked.toTypedArray(), tx(listOf(b.party, c.party)))
            c.recordTransactions(withC)
            // The list repeats b and names a itself; the first test checks that a keeps no row for
            // itself.
            a.run(ScheduleReconciliationFlow(listOf(b.party, c.party, b.party, a.party)))
            // Four rows end the run: a's initiating rows for b and c, and the responding rows that
            // b and c keep for a.
            awaitUntil("both reconciliations end") {
                listOf(a.status(b.party), a.status(c.party), b.status(a.party, false), c.status(a.party, false))
                        .all { it != null && it.lastReconciliationStatus != IN_PROGRESS }
            }
        }
    }

    /** A node that takes one reconciliation at a time and was responding to [party] when it last stopped. */
    private fun busyNode(name: String, party: Party, config: Map<String, Any> = emptyMap()): StandInNode {
        // With one slot, the row recorded next fills it once the restart reloads it as a waiter.
        // Every other initiator is then refused until the reconciliation with party is stopped.
        val node = network.createNode(name, config + ("maxNumberOfParallelReconciliationRequests" to 1))
        // The random run id belongs to no running flow; only the row the flow leaves matters.
        node.run(CreateInitialRespondingReconciliationStatusFlow(party, StateMachineRunId(UUID.randomUUID()), DefaultPersistenceFactory(DefaultSerializer())))
        return node.restart()
    }

    private fun StandInNode.awaitInProgress(party: Party) =
            awaitUntil("the reconciliation with $party is in progress") { status(party)?.lastReconciliationStatus == IN_PROGRESS }

    @Test
    fun `reconciling records exactly what a peer shares and this node lacks`() {
        val ledger = Reconciled()
        val withB = ledger.a.status(ledger.b.party)!!
        assertEquals(DIFFERENCES_FOUND, withB.lastReconciliationStatus)
        // The result holds exactly the two lacked ids, and neither shared nor the b-c transaction.
        assertEquals(ledger.lacked.map { it.id }.toSet(), withB.deserializeAndGetReconciliationResult())
        assertTrue(withB.stateMachineRunId.isNotEmpty() && withB.lastReconciliationTimeFinished != null && withB.lastSuccessfulReconciliationTimeFinished != null)
        assertEquals(DIFFERENCES_NOT_FOUND, ledger.a.status(ledger.c.party)!!.lastReconciliationStatus)
        // The responder's row shows no differences even though a lacked two of b's transactions;
        // only the initiator's row records them.
        assertEquals(DIFFERENCES_NOT_FOUND, ledger.b.status(ledger.a.party, false)!!.lastReconciliationStatus)
        assertNull(ledger.a.status(ledger.a.party))
    }

    @Test
    fun `a responder refuses past its rate limit, on an inconsistent ledger and past the message size, leaving FAILED with the reason`() {
        val a = network.createNode("Bank A")
        // A limit of one request per window, whose default length is one hour, lets the first run
        // through and refuses the second.
        val b = network.createNode("Bank B", mapOf("maxAllowedReconciliationRequestsPerTimeWindow" to 1))
        assertEquals(DIFFERENCES_NOT_FOUND, a.reconcile(b).lastReconciliationStatus)
        // reconcile waits for a new run id, so the first run's ended row is not taken for this
        // one.
        val limited = a.reconcile(b)
        assertEquals(FAILED, limited.lastReconciliationStatus)
        assertTrue(limited.lastReconciliationError!!.contains("Too many reconciliation request from ${a.party}"), limited.lastReconciliationError)

        val inconsistent = network.createNode("Bank C")
        // No node records a transaction with this id, so the input of the next transaction points
        // outside C's graph.
        val missing = SecureHash.sha256(byteArrayOf(7))
        inconsistent.recordTransactions(tx(listOf(a.party, inconsistent.party), inputs = listOf(StateRef(missing, 0))))
        val failed = a.reconcile(inconsistent)
        assertEquals(FAILED, failed.lastReconciliationStatus)
        assertTrue(failed.lastReconciliationError!!.contains("Transaction ID not found in graph: $missing."), failed.lastReconciliationError)
        // The responder records the same reason on its own row.
        assertEquals(FAILED to "Transaction ID not found in graph: $missing.", awaitResponded(inconsistent, a.party).let { it.lastReconciliationStatus to it.lastReconciliationError })

        // This second network clears the beans again, and its 64-byte limit is too small for the
        // reconciliation message.
        val smallMessages = newNetwork(maxMessageSize = 64)
        val (x, y) = listOf("Bank X", "Bank Y").map { smallMessages.createNode(it) }
        y.recordTransactions(tx(listOf(x.party, y.party)))
        val tooLarge = x.reconcile(y)
        assertEquals(FAILED, tooLarge.lastReconciliationStatus)
        assertTrue(tooLarge.lastReconciliationError!!.contains("exceeded the maxMessageSize network parameter of 64 bytes"), tooLarge.lastReconciliationError)
        // Only the initiator fails here; the responder's row still ends with no differences.
        assertEquals(DIFFERENCES_NOT_FOUND, awaitResponded(y, x.party).lastReconciliationStatus)
    }

    @Test
    fun `an initiator refused by a busy responder retries until its timeout`() {
        val c = network.createNode("Bank C")
        // b's one slot is held by its reloaded reconciliation with c.
        val b = busyNode("Bank B", c.party)
        // A zero retry timeout makes the first refusal final.
        val impatient = network.createNode("Bank D", mapOf("maxReconciliationRetryAttemptTimeout" to "0s"))
        val refused = impatient.reconcile(b)
        assertEquals(FAILED, refused.lastReconciliationStatus)
        assertTrue(refused.lastReconciliationError!!.contains("Maximum incoming reconciliations sessions exceeded."), refused.lastReconciliationError)

        val patient = network.createNode("Bank A", mapOf("maxReconciliationRetryAttemptTimeout" to "2s"))
        b.recordTransactions(tx(listOf(patient.party, b.party)))
        patient.run(ScheduleReconciliationFlow(listOf(b.party)))
        // IN_PROGRESS here means a is retrying against b's full slot.
        patient.awaitInProgress(b.party)
        // Stopping the reconciliation with c frees b's slot. a's next retry within its two seconds
        // is then admitted and finds the transaction it lacks.
        b.run(StopReconciliationForPartyFlow(c.party))
        awaitUntil("the retried reconciliation ends") { patient.status(b.party)!!.lastReconciliationStatus != IN_PROGRESS }
        assertEquals(DIFFERENCES_FOUND, patient.status(b.party)!!.lastReconciliationStatus)
    }

    @Test
    fun `statuses are listed by party, by status and by role`() {
        val ledger = Reconciled()
        // A null party or status applies no filter, and only the set of party names is compared.
        fun StandInNode.names(party: Party?, status: com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags?, isRequester: Boolean = true) =
                run(GetReconciliationStatusesFlow(party, status, isRequester)).map { it.partyName }.toSet()
        assertEquals(setOf(ledger.b.party.toString(), ledger.c.party.toString()), ledger.a.names(null, null))
        assertEquals(setOf(ledger.b.party.toString()), ledger.a.names(null, DIFFERENCES_FOUND))
        assertEquals(setOf(ledger.c.party.toString()), ledger.a.names(ledger.c.party, null))
        // The filters combine: c's reconciliation found no differences, so party c with
        // DIFFERENCES_FOUND matches nothing.
        assertEquals(emptySet<String>(), ledger.a.names(ledger.c.party, DIFFERENCES_FOUND))
        // a only initiated, so it has no responding rows, while b responded to a.
        assertEquals(emptySet<String>(), ledger.a.names(null, null, false))
        assertEquals(setOf(ledger.a.party.toString()), ledger.b.names(null, null, false))
    }

    @Test
    fun `one peer's status is read for either role`() {
        val ledger = Reconciled()
        assertEquals(ledger.b.party.toString(), ledger.a.status(ledger.b.party)!!.partyName)
        // b responded to a, so its row for a is found only with isRequester false.
        assertFalse(ledger.b.status(ledger.a.party, false)!!.isRequester)
        assertNull(ledger.b.status(ledger.a.party, true))
    }

    @Test
    fun `a stop kills the reconciliation and marks its rows STOPPED on either side`() {
        val c = network.createNode("Bank C")
        val b = busyNode("Bank B", c.party)
        val a = network.createNode("Bank A", mapOf("maxReconciliationRetryAttemptTimeout" to "2s"))
        a.run(ScheduleReconciliationFlow(listOf(b.party)))
        // a retries against b's full slot and stays in progress until it is stopped.
        a.awaitInProgress(b.party)
        a.run(StopReconciliationForPartyFlow(b.party))
        // The row is already STOPPED when the stop flow returns, with no wait in between.
        assertEquals(STOPPED, a.status(b.party)!!.lastReconciliationStatus)
        assertFalse(a.run(IsReconciliationScheduledForPartyFlow(b.party)))
        // Unless it was killed, the retrying flow would fail once its two seconds are over.
        Thread.sleep(2500)
        assertEquals(STOPPED, a.status(b.party)!!.lastReconciliationStatus)

        // Stopping on the responding side marks b's reloaded row for c as STOPPED and frees its
        // waiter.
        b.run(StopReconciliationForPartyFlow(c.party))
        assertEquals(STOPPED, b.status(c.party, false)!!.lastReconciliationStatus)
        assertFalse(b.run(IsRespondingToReconciliationForPartyFlow(c.party)))
    }

    @Test
    fun `a refresh drops the differences that the node now holds`() {
        val ledger = Reconciled()
        // Recording one of the two lacked transactions leaves the other as the only difference
        // after a refresh.
        ledger.a.recordTransactions(ledger.lacked[0])
        ledger.a.run(RefreshReconciliationStatusesFlow())
        val refreshed = ledger.a.status(ledger.b.party)!!
        assertEquals(DIFFERENCES_FOUND, refreshed.lastReconciliationStatus)
        assertEquals(setOf(ledger.lacked[1].id), refreshed.deserializeAndGetReconciliationResult())
        ledger.a.recordTransactions(ledger.lacked[1])
        ledger.a.run(RefreshReconciliationStatusesFlow())
        // With both recorded, the status changes to DIFFERENCES_NOT_FOUND and the stored result
        // reads as an empty set.
        assertEquals(DIFFERENCES_NOT_FOUND, ledger.a.status(ledger.b.party)!!.lastReconciliationStatus)
        assertEquals(emptySet<SecureHash>(), ledger.a.status(ledger.b.party)!!.deserializeAndGetReconciliationResult())
    }

    @Test
    fun `a node tells whether it is scheduled with or responding to a party`() {
        val c = network.createNode("Bank C")
        val b = busyNode("Bank B", c.party)
        val a = network.createNode("Bank A")
        // The row reloaded by busyNode counts as responding to c.
        assertTrue(b.run(IsRespondingToReconciliationForPartyFlow(c.party)))
        assertFalse(b.run(IsRespondingToReconciliationForPartyFlow(a.party)))
        assertFalse(a.run(IsReconciliationScheduledForPartyFlow(b.party)))
        a.run(ScheduleReconciliationFlow(listOf(b.party)))
        // b keeps refusing a, and the default retry timeout of one hour keeps the reconciliation
        // scheduled while the test checks.
        assertTrue(a.run(IsReconciliationScheduledForPartyFlow(b.party)))
    }

    @Test
    fun `after a restart a reconciliation left in progress stands until it is stopped`() {
        val c = network.createNode("Bank C")
        val b = busyNode("Bank B", c.party)
        var a = network.createNode("Bank A")
        a.run(ScheduleReconciliationFlow(listOf(b.party)))
        a.awaitInProgress(b.party)
        // This row is kept to compare run ids after the restart.
        val leftRunning = a.status(b.party)!!
        a = a.restart()
        // After the restart, the row a left in progress stands as a scheduled waiter.
        assertTrue(a.run(IsReconciliationScheduledForPartyFlow(b.party)))
        a.run(ScheduleReconciliationFlow(listOf(b.party)))
        // Scheduling again while the waiter stands starts no new run, so the run id is unchanged.
        assertEquals(leftRunning.stateMachineRunId, a.status(b.party)!!.stateMachineRunId)
        a.run(StopReconciliationForPartyFlow(b.party))
        assertEquals(STOPPED, a.status(b.party)!!.lastReconciliationStatus)
        assertFalse(a.run(IsReconciliationScheduledForPartyFlow(b.party)))
    }

    @Test
    fun `the reconciliation bean answers from the node's reconciliations`() {
        val ledger = Reconciled()
        // This node is stopped before it is asked, so a's reconciliation with it fails.
        val gone = network.createNode("Bank D").apply { stop() }
        assertEquals(FAILED, ledger.a.reconcile(gone).lastReconciliationStatus)
        val c2 = network.createNode("Bank E")
        // busy refuses a while it holds its reloaded reconciliation with c2, so a's reconciliation
        // with busy stays in progress.
        val busy = busyNode("Bank F", c2.party)
        ledger.a.run(ScheduleReconciliationFlow(listOf(busy.party)))
        ledger.a.awaitInProgress(busy.party)

        val bean = ObjectName(JMXService.MBEAN_NAME)
        // Array attributes become lists so they compare with assertEquals.
        fun attribute(name: String) = jmx.getAttribute(bean, name).let { if (it is Array<*>) it.toList() else it }
        assertEquals(listOf(gone.party.toString()), attribute("FailedParties"))
        assertEquals(listOf(ledger.b.party.toString()), attribute("PartiesWithDifference"))
        // Only the reconciliation with busy is still scheduled and in progress. The failed one
        // with gone and the ended ones with b and c are counted by their outcome.
        assertEquals(1, attribute("NumberOfScheduledReconciliations"))
        assertEquals(1, attribute("NumberOfReconciliationsInProgress"))
        assertEquals(1, attribute("NumberOfFailedReconciliations"))
        assertEquals(1, attribute("NumberOfReconciliationsWithDifferences"))
        assertEquals(1, attribute("NumberOfReconciliationsWithoutDifferences"))
        // The operation takes the party name as a String, which the signature array names.
        val status = jmx.invoke(bean, "getReconciliationStatus", arrayOf(ledger.b.party.toString()), arrayOf(String::class.java.name)) as ReconciliationStatus
        assertEquals(DIFFERENCES_FOUND, status.lastReconciliationStatus)
    }

    @Test
    fun `the ledger graph answers shared transactions with their backchains, also those recorded or resolved later`() {
        val (a, b, c) = listOf("Bank A", "Bank B", "Bank C").map { network.createNode(it) }
        val issued = tx(listOf(a.party, c.party))
        val moved = tx(listOf(a.party, b.party), inputs = listOf(StateRef(issued.id, 0)))
        val withCOnly = tx(listOf(a.party, c.party))
        a.recordTransactions(issued, moved, withCOnly)
        val service = a.cordaService(LedgerGraphService::class.java)
        // moved is shared with b, and issued is in its backchain; withCOnly, held only by a and c,
        // is left out.
        assertEquals(setOf(issued.id, moved.id), service.getCommonTransactionsWithBackchain(b.party).map { it.txId }.toSet())
        val anonymousB = AnonymousParty(network.freshKey())
        val later = tx(listOf(anonymousB, a.party))
        a.recordTransactions(later)
        // The anonymous key is not yet linked to b, so later is not counted as shared.
        assertEquals(setOf(issued.id, moved.id), service.getCommonTransactionsWithBackchain(b.party).map { it.txId }.toSet())
        a.registerAnonymousIdentity(anonymousB, b.party)
        // The next call resolves the newly registered identity and counts later as shared with b.
        assertEquals(setOf(issued.id, moved.id, later.id), service.getCommonTransactionsWithBackchain(b.party).map { it.txId }.toSet())
    }

    @Test
    fun `the ledger graph bean reports its state and names a missing transaction`() {
        val a = network.createNode("Bank A")
        val b = network.createNode("Bank B")
        a.recordTransactions(tx(listOf(a.party, b.party)))
        val bean = ObjectName(LedgerGraphJMXService.MBEAN_NAME)
        // The first node of this network owns the bean, which reports initialized only once the
        // background build has ended.
        awaitUntil("the graph is built") { jmx.getAttribute(bean, "LedgerGraphIsInitialized") == true }
        assertEquals(true, jmx.getAttribute(bean, "LedgerGraphIsSelfConsistent"))
        assertEquals(emptyList<String>(), (jmx.getAttribute(bean, "LedgerGraphErrors") as Array<*>).toList())
        val missing = SecureHash.sha256(byteArrayOf(1))
        a.recordTransactions(tx(listOf(a.party), inputs = listOf(StateRef(missing, 0))))
        // The attribute is read with no wait, so the new row must be taken into the graph when the
        // bean is asked.
        assertEquals(false, jmx.getAttribute(bean, "LedgerGraphIsSelfConsistent"))
        // The single error names the missing input's id in quotes.
        assertTrue((jmx.getAttribute(bean, "LedgerGraphErrors") as Array<*>).single().toString().contains("'$missing'"))
    }

    @Test
    fun `the node database is asked for transactions, attachments and network parameters`() {
        val a = network.createNode("Bank A")
        val attachment = a.importAttachment(byteArrayOf(1, 2, 3))
        val recorded = tx(listOf(a.party), attachments = listOf(attachment), networkParametersHash = a.networkParametersHash)
        a.recordTransactions(recorded)
        val repository = NodeDatabaseRepository(a)
        val unknown = SecureHash.sha256(byteArrayOf(9))
        assertTrue(repository.hasTransaction(recorded.id))
        assertTrue(repository.hasAttachment(attachment))
        assertTrue(repository.hasNetworkParameter(a.networkParametersHash))
        // A hash that none of the three is recorded under answers false to each query.
        assertFalse(repository.hasTransaction(unknown) || repository.hasAttachment(unknown) || repository.hasNetworkParameter(unknown))
    }

    @Test
    fun `each configuration key is read, defaulted when absent and refused out of range`() {
        // Each key's name differs from the property it sets. 15, 1, 10 and 1000 each sit at a
        // bound that the refused node steps one past, and 0s is accepted as a window.
        val configured = network.createNode("Bank A", mapOf("maxNumberOfIbfFilterFlows" to 15, "maxNumberOfParallelReconciliationRequests" to 1,
                "maxReconciliationRetryAttemptTimeout" to "1h 30m", "timeWindowForReconciliationRequestLimit" to "0s",
                "maxAllowedReconciliationRequestsPerTimeWindow" to 7, "transactionReaderPageSize" to 10, "transactionReaderPoolSize" to 1000))
        configured.cordaService(ConfigurationService::class.java).run {
            assertEquals(listOf(15, 1, 7), listOf(maxNumberOfFilterAttempts, maxNumberOfParallelReconciliationRequests, maximumNumberOfAllowedRequestsPerTimeWindow))
            // Durations are parsed from text: "1h 30m" gives 90 minutes and "0s" gives zero.
            assertEquals(listOf(Duration.ofMinutes(90), Duration.ZERO), listOf(reconciliationRetryAttemptTimeout, reconciliationRequestLimitTimePeriod))
        }
        configured.cordaService(LedgerGraphConfigurationService::class.java).run { assertEquals(listOf(10, 1000), listOf(txIteratorPageSize, txIteratorPoolSize)) }

        val defaulted = network.createNode("Bank B")
        defaulted.cordaService(ConfigurationService::class.java).run {
            // With no keys given, both durations default to one hour.
            assertEquals(listOf(5, 3, 1000), listOf(maxNumberOfFilterAttempts, maxNumberOfParallelReconciliationRequests, maximumNumberOfAllowedRequestsPerTimeWindow))
            assertEquals(listOf(Duration.ofHours(1), Duration.ofHours(1)), listOf(reconciliationRetryAttemptTimeout, reconciliationRequestLimitTimePeriod))
        }
        defaulted.cordaService(LedgerGraphConfigurationService::class.java).run { assertEquals(listOf(100, 10), listOf(txIteratorPageSize, txIteratorPoolSize)) }

        // Each value lies past a bound: 16, 0, 9 and 1001 by one step, the durations are negative,
        // and the request count is zero.
        val refused = network.createNode("Bank C", mapOf("maxNumberOfIbfFilterFlows" to 16, "maxNumberOfParallelReconciliationRequests" to 0,
                "maxReconciliationRetryAttemptTimeout" to "-1s", "timeWindowForReconciliationRequestLimit" to "-1m",
                "maxAllowedReconciliationRequestsPerTimeWindow" to 0, "transactionReaderPageSize" to 9, "transactionReaderPoolSize" to 1001))
        // The node still starts, and each bad value is refused only when its property is read.
        val ledgerSync = refused.cordaService(ConfigurationService::class.java)
        val ledgerGraph = refused.cordaService(LedgerGraphConfigurationService::class.java)
        listOf({ ledgerSync.maxNumberOfFilterAttempts }, { ledgerSync.maxNumberOfParallelReconciliationRequests },
                { ledgerSync.reconciliationRetryAttemptTimeout }, { ledgerSync.reconciliationRequestLimitTimePeriod },
                { ledgerSync.maximumNumberOfAllowedRequestsPerTimeWindow }, { ledgerGraph.txIteratorPageSize }, { ledgerGraph.txIteratorPoolSize })
                .forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }
}
