// Stand-in host (see README): the example starts three stand-in nodes that load this CorDapp,
// records transactions that they share and some that only one of them holds, and runs the
// CorDapp's flows as an operator would, printing what comes back.
package standin

import com.r3.dr.ledgersync.app.extensions.deserializeAndGetReconciliationResult
import com.r3.dr.ledgersync.app.flows.GetReconciliationStatusForPartyFlow
import com.r3.dr.ledgersync.app.flows.GetReconciliationStatusesFlow
import com.r3.dr.ledgersync.app.flows.RefreshReconciliationStatusesFlow
import com.r3.dr.ledgersync.app.flows.ScheduleReconciliationFlow
import com.r3.dr.ledgersync.app.flows.StopReconciliationForPartyFlow
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatus
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags
import java.lang.management.ManagementFactory
import javax.management.ObjectName
import kotlin.system.exitProcess
import net.corda.core.contracts.ContractState
import net.corda.core.contracts.StateRef
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.WireTransaction
import net.corda.core.utilities.getOrThrow

data class Asset(override val participants: List<AbstractParty>) : ContractState

fun main() {
    val network = StandInNetwork()
    val (a, b, c) = listOf("Bank A", "Bank B", "Bank C").map { network.createNode(it) }
    fun <T> StandInNode.run(flow: FlowLogic<T>) = startFlow(flow).returnValue.getOrThrow()
    // Here a SignedTransaction is built from the WireTransaction alone, with no signatures,
    // whereas Corda's SignedTransaction requires at least one signature and throws
    // IllegalArgumentException without one.
    fun issue(vararg parties: Party, inputs: List<StateRef> = emptyList()) = SignedTransaction(
            WireTransaction(inputs, outputStates = listOf(Asset(parties.toList())), networkParametersHash = a.networkParametersHash))
    fun StandInNode.show(status: ReconciliationStatus?) = println("  on ${party.name.organisation}: " + (status?.let {
        "${it.partyName} ${if (it.isRequester) "(requested)" else "(responded)"}: ${it.lastReconciliationStatus}" +
                " ${it.deserializeAndGetReconciliationResult()} ${it.lastReconciliationError ?: ""}"
    } ?: "no status"))

    val issued = issue(a.party, b.party)
    val moved = issue(a.party, b.party, inputs = listOf(StateRef(issued.id, 0)))
    val betweenBAndC = issue(b.party, c.party)
    val withC = issue(a.party, c.party)
    a.recordTransactions(issued)
    b.recordTransactions(issued, moved, betweenBAndC)
    c.recordTransactions(betweenBAndC, withC)
    println("A lacks ${moved.id} (shared with B) and ${withC.id} (shared with C).")

    println("Bank A schedules reconciliations with B, C, itself and B again:")
    a.run(ScheduleReconciliationFlow(listOf(b.party, c.party, a.party, b.party)))
    fun StandInNode.settled(isRequester: Boolean, rows: Int) = run(GetReconciliationStatusesFlow(null, null, isRequester))
            .let { statuses -> statuses.size == rows && statuses.none { it.lastReconciliationStatus == ReconciliationStatusFlags.IN_PROGRESS } }
    while (!a.settled(true, 2) || !b.settled(false, 1) || !c.settled(false, 1)) {
        Thread.sleep(100)
    }
    a.run(GetReconciliationStatusesFlow(null, null)).forEach { a.show(it) }
    listOf(b, c).forEach { it.show(it.run(GetReconciliationStatusForPartyFlow(a.party, false))) }

    val server = ManagementFactory.getPlatformMBeanServer()
    for (name in listOf("com.r3.dr.ledgersync:name=ReconciliationStatistics", "com.r3.dr.ledgergraph:name=LedgerGraphStatistics")) {
        println("JMX $name (Bank A):")
        server.getMBeanInfo(ObjectName(name)).attributes.forEach {
            println("  ${it.name} = ${server.getAttribute(ObjectName(name), it.name).let { v -> if (v is Array<*>) v.toList() else v }}")
        }
    }

    println("Bank A records the transaction that B had, then refreshes:")
    a.recordTransactions(moved)
    a.run(RefreshReconciliationStatusesFlow())
    a.run(GetReconciliationStatusesFlow(null, null)).forEach { a.show(it) }

    println("Bank A stops its reconciliation with C (it has ended, so its status stays):")
    a.run(StopReconciliationForPartyFlow(c.party))
    a.show(a.run(GetReconciliationStatusForPartyFlow(c.party)))
    exitProcess(0)
}
