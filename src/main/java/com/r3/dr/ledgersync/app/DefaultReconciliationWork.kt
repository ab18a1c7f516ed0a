/*
 * Supplies the scheduled reconciliation step for one party: it logs the start, then runs
 * ReconcileWithPartyFlowInitiator as a subflow of the scheduling flow and returns the transaction
 * hashes that subflow yields.
 */
package com.r3.dr.ledgersync.app

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.ledgersync.app.flows.ReconcileWithPartyFlowInitiator
import com.r3.dr.ledgersync.app.scheduling.ScheduledReconciliationWork
import com.r3.dr.ledgersync.app.scheduling.flows.ScheduledReconciliationWorkFlow

import net.corda.core.crypto.SecureHash
import net.corda.core.identity.Party

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class DefaultReconciliationWork : ScheduledReconciliationWork {
    private val logger: Logger = LogManager.getLogger()

    /**
     * Suspendable because subFlow can suspend the fiber; the subflow runs inside the given flow
     * instead of being started on its own.
     */
    @Suspendable
    override fun start(flow: ScheduledReconciliationWorkFlow, party: Party): Set<SecureHash> {
        logger.info("Starting reconciliation flow for '$party'.")
        return flow.subFlow(ReconcileWithPartyFlowInitiator(party))
    }
}
