/*
 * Exposes reconciliation monitoring values over JMX by running flows on the node each time a value
 * is read. Every status query starts GetReconciliationStatusesFlow or
 * GetReconciliationStatusForPartyFlow through the AppServiceHub and blocks in getOrThrow until the
 * flow ends, so a flow failure reaches the JMX caller as an exception. Party lists and counts come
 * from the same status list, filtered by flag and then shown as names or as a size. The scheduled
 * count is read directly from ReconciliationService.
 */
package com.r3.dr.ledgersync.app.jmx

import com.r3.dr.ledgersync.app.DefaultPartyResolver
import com.r3.dr.ledgersync.app.flows.GetReconciliationStatusForPartyFlow
import com.r3.dr.ledgersync.app.flows.GetReconciliationStatusesFlow
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatus
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags
import com.r3.dr.ledgersync.app.services.ReconciliationService
import net.corda.core.node.AppServiceHub
import net.corda.core.utilities.getOrThrow

class ReconciliationStatistics(val serviceHub: AppServiceHub) : ReconciliationStatisticsMBean {

    private fun getReconciliationsWithStatus(statusFlags: ReconciliationStatusFlags) : List<ReconciliationStatus> {
        return serviceHub.startFlow(GetReconciliationStatusesFlow(null,
                statusFlags, true)).returnValue.getOrThrow()
    }

    /**
     * DefaultPartyResolver first turns the name into a Party using the network map cache, and the
     * flow then returns that party's stored status or null.
     */
    override fun getReconciliationStatus(partyName: String): ReconciliationStatus? {
        return serviceHub.startFlow(GetReconciliationStatusForPartyFlow(
                DefaultPartyResolver(serviceHub.networkMapCache).resolve(partyName), true)).returnValue.getOrThrow()
    }

    override fun getFailedParties(): Array<String> {
        return getReconciliationsWithStatus(ReconciliationStatusFlags.FAILED).map { it.partyName }.toTypedArray()
    }

    override fun getPartiesWithDifference(): Array<String> {
        return getReconciliationsWithStatus(ReconciliationStatusFlags.DIFFERENCES_FOUND).map { it.partyName }.toTypedArray()
    }

    /**
     * Unlike the other counts, this starts no flow and reads no stored statuses.
     */
    override fun getNumberOfScheduledReconciliations(): Int {
        return serviceHub.cordaService(ReconciliationService::class.java).numberOfWaitingReconciliations
    }

    override fun getNumberOfReconciliationsInProgress(): Int {
        return getReconciliationsWithStatus(ReconciliationStatusFlags.IN_PROGRESS).size
    }

    override fun getNumberOfFailedReconciliations(): Int {
        return getReconciliationsWithStatus(ReconciliationStatusFlags.FAILED).size
    }

    override fun getNumberOfReconciliationsWithDifferences(): Int {
        return getReconciliationsWithStatus(ReconciliationStatusFlags.DIFFERENCES_FOUND).size
    }

    override fun getNumberOfReconciliationsWithoutDifferences(): Int {
        return getReconciliationsWithStatus(ReconciliationStatusFlags.DIFFERENCES_NOT_FOUND).size
    }
}
