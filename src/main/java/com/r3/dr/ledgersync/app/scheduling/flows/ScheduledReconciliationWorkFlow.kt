/*
 * Runs one scheduled reconciliation with a party and records its outcome through a persister built
 * from this flow's serviceHub. An initial status keyed by this flow's runId is written first.
 * scheduledWork.start then does the work and returns transaction ids, which are persisted as a
 * success. Any Throwable is instead persisted as a failed status with isRequester true, followed
 * by a flush, and is then rethrown so the flow itself still fails. In every case
 * ReconciliationService is finally asked to kill the orphan waiter for the party.
 */
package com.r3.dr.ledgersync.app.scheduling.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.common.extensions.tilNowAsStr
import com.r3.dr.common.persistence.ContentFlusher
import com.r3.dr.common.persistence.FlowSleepFlusher
import com.r3.dr.ledgersync.app.persistence.ReconciliationPersistenceFactory
import com.r3.dr.ledgersync.app.scheduling.ScheduledReconciliationWork
import com.r3.dr.ledgersync.app.services.ReconciliationService
import java.time.Instant
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party

@StartableByService
class ScheduledReconciliationWorkFlow(private val party: Party,
                                      private val scheduledWork: ScheduledReconciliationWork,
                                      private val persistenceFactory: ReconciliationPersistenceFactory,
                                      private val flusher: ContentFlusher = FlowSleepFlusher()) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        val reconciliationService = serviceHub.cordaService(ReconciliationService::class.java)
        val persister = persistenceFactory.createPersister(serviceHub)
        persister.persistInitialStatus(
                party = party,
                stateMachineRunId = runId
        )
        val startTime = Instant.now()
        try {
            val txIds = scheduledWork.start(this, party)
            logger.info("Reconciliation completed for '$party' after ${startTime.tilNowAsStr()}. There were ${txIds.size} differences found.")
            val persistTime = Instant.now()
            persister.persistSuccessfulResultStatus(txIds, party)
            logger.info("Persisting reconciliation info for '$party' took ${persistTime.tilNowAsStr()}.")
        } catch (e: Throwable) {
            // Joins the message and the cause's message: "timeout" with cause "refused" gives
            // "timeout - refused", and with no cause message nothing is appended.
            val reason = "${e.message}${e.cause?.message?.let { " - $it" } ?: ""}"
            logger.error("Reconciliation with '$party' failed after ${startTime.tilNowAsStr()} with an exception: $reason.")
            persister.persistFailedResultStatus("Exception encountered during reconciliation: $reason.", party, true)
            flusher.flush()
            throw e
        } finally {
            reconciliationService.killOrphanWaiterFor(party, true)
        }
    }
}
