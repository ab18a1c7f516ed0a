/*
 * Standard JMX MBean interface, which by the JMX naming rule is matched by the
 * ReconciliationStatistics class. Each parameterless getX method becomes a read-only attribute X,
 * while getReconciliationStatus takes an argument and is therefore an operation. The constants
 * hold those names, each being a getter name without its get prefix.
 */
package com.r3.dr.ledgersync.app.jmx

import com.r3.dr.ledgersync.app.persistence.ReconciliationStatus

interface ReconciliationStatisticsMBean {

    companion object {
        const val RECONCILIATION_STATUS_METRIC = "ReconciliationStatus"
        const val FAILED_PARTIES_METRIC = "FailedParties"
        const val PARTIES_WITH_DIFFERENCE_METRIC = "PartiesWithDifference"
        const val NUMBER_OF_SCHEDULED_RECONCILIATIONS_METRIC = "NumberOfScheduledReconciliations"
        const val NUMBER_OF_RECONCILIATIONS_IN_PROGRESS_METRIC = "NumberOfReconciliationsInProgress"
        const val NUMBER_OF_FAILED_RECONCILIATIONS_METRIC = "NumberOfFailedReconciliations"
        const val NUMBER_OF_RECONCILIATIONS_WITH_DIFFERENCES_METRIC = "NumberOfReconciliationsWithDifferences"
        const val NUMBER_OF_RECONCILIATIONS_WITHOUT_DIFFERENCES_METRIC = "NumberOfReconciliationsWithoutDifferences"
    }

    fun getReconciliationStatus(partyName: String): ReconciliationStatus?
    fun getFailedParties(): Array<String>
    fun getPartiesWithDifference(): Array<String>
    fun getNumberOfScheduledReconciliations() : Int
    fun getNumberOfReconciliationsInProgress() : Int
    fun getNumberOfFailedReconciliations() : Int
    fun getNumberOfReconciliationsWithDifferences() : Int
    fun getNumberOfReconciliationsWithoutDifferences() : Int
}
