/*
 * Stops reconciliation with a single party. It first asks ReconciliationService to kill the
 * reconciliation, then records a stopped status twice, once with the flag true and once with
 * false. The log messages tie these to the initiating and the responding flow. A
 * NoSuchElementException from either record is caught and logged at debug level, so the flow still
 * completes.
 */
package com.r3.dr.ledgersync.app.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgersync.app.DefaultPersistenceFactory
import com.r3.dr.ledgersync.app.DefaultSerializer
import com.r3.dr.ledgersync.app.services.ReconciliationService
import java.util.NoSuchElementException
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party
import org.slf4j.MarkerFactory

/**
 * Stops reconciliation between this node and specified [Party].
 * If reconciliation is not running for the given party, [NoSuchElementException] will be raised and logged.
 *
 * @property party [Party] of interest
 */
@StartableByRPC
@StartableByService
class StopReconciliationForPartyFlow(val party: Party) : FlowLogic<Unit>() {

    /**
     * The marker takes the class's simple name, so the debug lines below are tagged with this
     * flow.
     */
    private val marker = MarkerFactory.getMarker(this::class.java.simpleName)

    @Suspendable
    override fun call() {
        val reconciliationService = serviceHub.cordaService(ReconciliationService::class.java)
        val persister = DefaultPersistenceFactory(DefaultSerializer()).createPersister(serviceHub)

        // The kill runs first and unconditionally, whether or not a stopped status can be recorded
        // afterwards.
        reconciliationService.killReconciliation(party)

        // Separate try blocks make sure that a missing initiating record does not stop the
        // responding record from being written.
        try {
            persister.persistStoppedResultStatus(party, true)
        } catch (e: NoSuchElementException) {
            logger.debug(marker, "There is no reconciliation initiating flow for party: '$party' to stop.")
        }

        try {
            persister.persistStoppedResultStatus(party, false)
        } catch (e: NoSuchElementException) {
            logger.debug(marker, "There is no reconciliation response flow for party: '$party' to stop.")
        }
    }
}
