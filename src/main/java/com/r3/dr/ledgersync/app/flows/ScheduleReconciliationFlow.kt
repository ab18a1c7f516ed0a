/*
 * Starts reconciliations with the given parties through ReconciliationService after dropping
 * repeated entries.
 */
package com.r3.dr.ledgersync.app.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgersync.app.services.ReconciliationService
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party

/**
 * Run [ReconciliationService.launchReconciliations] to start reconciliations with the given parties,
 * ignoring duplicates.
 */
@InitiatingFlow
@StartableByRPC
class ScheduleReconciliationFlow(private val parties: List<Party>): FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        val service = serviceHub.cordaService(ReconciliationService::class.java)
        // Parties are compared by their string form, and the first occurrence of each is kept in
        // its original order.
        val distinctParties = parties.distinctBy { it.toString() }
        service.launchReconciliations(distinctParties)
    }
}
