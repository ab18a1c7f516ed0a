package com.r3.dr.ledgersync.app.scheduling

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgersync.app.scheduling.flows.ScheduledReconciliationWorkFlow
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.Party

/**
 * Represents some reconciliation work to be scheduled.
 */
interface ScheduledReconciliationWork {

    /**
     * Start the reconciliation work against a specified [party].
     */
    @Suspendable
    fun start(flow: ScheduledReconciliationWorkFlow, party: Party): Set<SecureHash>
}
