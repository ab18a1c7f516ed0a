package com.r3.dr

import com.r3.dr.ledgergraph.services.LedgerGraphJMXService
import com.r3.dr.ledgersync.app.flows.GetReconciliationStatusForPartyFlow
import com.r3.dr.ledgersync.app.flows.ScheduleReconciliationFlow
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatus
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags.IN_PROGRESS
import com.r3.dr.ledgersync.app.services.JMXService
import java.lang.management.ManagementFactory
import java.time.Duration
import javax.management.ObjectName
import net.corda.core.contracts.ContractState
import net.corda.core.contracts.StateRef
import net.corda.core.crypto.SecureHash
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party
import net.corda.core.node.NetworkParameters
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.WireTransaction
import net.corda.core.utilities.getOrThrow
import standin.StandInNetwork
import standin.StandInNode

data class TestState(override val participants: List<AbstractParty>) : ContractState

/**
 * This is the platform MBean server, in which both beans are looked up, read and removed.
 */
val jmx = ManagementFactory.getPlatformMBeanServer()!!

/** A new network; the first node started in it owns both JMX beans. */
fun newNetwork(maxMessageSize: Int = 10_485_760): StandInNetwork {
    // Unregistering the beans left by an earlier network lets the first node of the new one
    // register its own.
    listOf(JMXService.MBEAN_NAME, LedgerGraphJMXService.MBEAN_NAME).map(::ObjectName).filter(jmx::isRegistered).forEach(jmx::unregisterMBean)
    return StandInNetwork(networkParameters = NetworkParameters(maxMessageSize))
}

/** A transaction with one output for each of [outputs], each held by its parties. */
fun tx(vararg outputs: List<AbstractParty>, inputs: List<StateRef> = emptyList(), references: List<StateRef> = emptyList(),
       attachments: List<SecureHash> = emptyList(), networkParametersHash: SecureHash? = null) =
        SignedTransaction(WireTransaction(inputs, references, outputs.map { TestState(it) }, attachments, networkParametersHash))

/**
 * Waits at most 60 seconds and rethrows the flow's failure.
 */
fun <T> StandInNode.run(flow: FlowLogic<T>): T = startFlow(flow).returnValue.getOrThrow(Duration.ofSeconds(60))

/**
 * The default isRequester of true reads the initiating row; the result is null when no row exists.
 */
fun StandInNode.status(party: Party, isRequester: Boolean = true) = run(GetReconciliationStatusForPartyFlow(party, isRequester))

fun awaitUntil(what: String, condition: () -> Boolean) {
    // System.nanoTime gives a deadline 60 seconds ahead that changes to the wall clock cannot
    // move.
    val end = System.nanoTime() + Duration.ofSeconds(60).toNanos()
    // A condition that is already true returns at once. Otherwise it is tested every 20 ms, and
    // check throws IllegalStateException with the message once the deadline passes.
    while (!condition()) {
        check(System.nanoTime() < end) { "Timed out waiting until $what." }
        Thread.sleep(20)
    }
}

/** Schedules a reconciliation with [peer] and answers this node's row once that run has ended. */
fun StandInNode.reconcile(peer: StandInNode): ReconciliationStatus {
    // An earlier, ended run leaves a row that would satisfy the wait at once. Requiring a new run
    // id, as in the second call of the rate-limit test, skips that row.
    val previousRun = status(peer.party)?.stateMachineRunId
    run(ScheduleReconciliationFlow(listOf(peer.party)))
    awaitUntil("the reconciliation with ${peer.party} ends") {
        status(peer.party).let { it != null && it.stateMachineRunId != previousRun && it.lastReconciliationStatus != IN_PROGRESS }
    }
    return status(peer.party)!!
}

/** Answers [node]'s responding row for [party] once it has ended. */
fun awaitResponded(node: StandInNode, party: Party): ReconciliationStatus {
    // isRequester false selects the responding row.
    awaitUntil("$node stops responding to $party") { node.status(party, false).let { it != null && it.lastReconciliationStatus != IN_PROGRESS } }
    return node.status(party, false)!!
}
