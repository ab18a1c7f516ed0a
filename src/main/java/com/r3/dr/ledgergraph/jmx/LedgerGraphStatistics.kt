/*
 * Reports ledger graph status to JMX by fetching LedgerGraphService from the service hub on every
 * attribute read, so each value reflects the service's state at the moment a client reads it.
 */
package com.r3.dr.ledgergraph.jmx

import com.r3.dr.ledgergraph.services.LedgerGraphService
import net.corda.core.node.AppServiceHub

class LedgerGraphStatistics (val serviceHub: AppServiceHub) : LedgerGraphStatisticsMBean {

    override val ledgerGraphIsInitialized: Boolean get() = serviceHub.cordaService(LedgerGraphService::class.java).isInitializationComplete()

    override val ledgerGraphIsSelfConsistent: Boolean get() = !serviceHub.cordaService(LedgerGraphService::class.java).isGraphInconsistent()

    /**
     * Each error is rendered as its runtime class, a colon, then its errorMessage.
     */
    override val ledgerGraphErrors: Array<String> get() = serviceHub.cordaService(LedgerGraphService::class.java).errors
        .map { "${it::class}: ${it.errorMessage}" }.toTypedArray()
}
