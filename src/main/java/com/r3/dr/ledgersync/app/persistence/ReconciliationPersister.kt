/*
 * Records the lifecycle of each reconciliation in the status repository, where records are looked
 * up by party and by isRequester, which separates the requester side from the responder side. A
 * run starts with persistInitialStatus or persistRespondingStatus, which marks the record
 * IN_PROGRESS with the run id and start time. It ends with the successful, failed or stopped call,
 * and each of these reads the existing record and stores a modified copy, so a start call must
 * come first. Sets of transaction ids are serialized into the record, and a non-empty set means
 * DIFFERENCES_FOUND.
 */
package com.r3.dr.ledgersync.app.persistence

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.common.serialization.Serializer
import net.corda.core.crypto.SecureHash
import net.corda.core.flows.StateMachineRunId
import net.corda.core.identity.Party
import org.apache.logging.log4j.LogManager
import java.util.NoSuchElementException

/**
 * The serializer converts difference sets of transaction hashes into the form stored in
 * lastSuccessfulReconciliationResult.
 */
class ReconciliationPersister(private val repository: ReconciliationStatusRepository,
                              private val serializer: Serializer<Set<SecureHash>>) {

    private val logger = LogManager.getLogger()

    /**
     * A missing record is caught as NoSuchElementException and reported as false rather than
     * thrown.
     */
    fun partyHasPersistedInProgressStatus(party: Party, isRequester: Boolean): Boolean {
        return try {
            repository.getStatus(party, isRequester).lastReconciliationStatus == ReconciliationStatusFlags.IN_PROGRESS
        } catch (e: NoSuchElementException) {
            false
        }
    }

    /**
     * When a requester record exists, the copy resets the run id and start time and clears the
     * finish time and error, so the last-successful fields from earlier runs are kept. Otherwise a
     * new requester record is created.
     */
    @Suspendable
    fun persistInitialStatus(party: Party, stateMachineRunId: StateMachineRunId) {
        try {
            val existingStatus = repository.getStatus(party, true)
            logger.debug("Updating existing reconciliation status for '$party'.")
            repository.storeStatus(existingStatus.copy(stateMachineRunId = stateMachineRunId.uuid.toString(),
                    lastReconciliationTimeStarted = System.currentTimeMillis(),
                    lastReconciliationTimeFinished = null,
                    lastReconciliationStatus = ReconciliationStatusFlags.IN_PROGRESS,
                    lastReconciliationError = ""))
        } catch (e: NoSuchElementException) {
            logger.debug("Storing initial reconciliation status for '$party'.")
            repository.storeStatus(ReconciliationStatus(
                    partyName = party.toString(),
                    isRequester = true,
                    stateMachineRunId = stateMachineRunId.uuid.toString(),
                    lastReconciliationTimeStarted = System.currentTimeMillis(),
                    lastReconciliationStatus = ReconciliationStatusFlags.IN_PROGRESS))
        }
        logger.debug("Finished storing initial reconciliation status for '$party'.")
    }

    /**
     * Unlike persistInitialStatus, this never reads an existing record; it builds a fresh
     * responder status containing only the run id, start time and IN_PROGRESS.
     */
    @Suspendable
    fun persistRespondingStatus(party: Party, stateMachineRunId: StateMachineRunId) {
        val partyName = party.toString()
        logger.debug("Storing responding reconciliation status for '$partyName'.")
        repository.storeStatus(ReconciliationStatus(
                partyName = partyName,
                isRequester = false,
                stateMachineRunId = stateMachineRunId.uuid.toString(),
                lastReconciliationTimeStarted = System.currentTimeMillis(),
                lastReconciliationStatus = ReconciliationStatusFlags.IN_PROGRESS))
        logger.debug("Finished storing responding reconciliation status for '$partyName'.")
    }

    /**
     * Defaults to the requester role.
     */
    @Suspendable
    fun persistSuccessfulResultStatus(transactionIds: Set<SecureHash>, party: Party) {
        persistSuccessfulResultStatus(transactionIds, party, true)
    }

    /**
     * getStatus is not caught here, so a party with no stored record makes this throw.
     */
    @Suspendable
    fun persistSuccessfulResultStatus(transactionIds: Set<SecureHash>, party: Party, isRequester: Boolean) {
        val dbStatus = repository.getStatus(party, isRequester)
        // One timestamp is used for both finish fields, so the successful and overall finish times
        // match exactly.
        val dateTime = System.currentTimeMillis()
        // For example, an empty set stores DIFFERENCES_NOT_FOUND, while a set with two hashes
        // stores DIFFERENCES_FOUND. The successful start time is copied from the start time
        // written when the run began.
        val result = if (transactionIds.any())
            ReconciliationStatusFlags.DIFFERENCES_FOUND else ReconciliationStatusFlags.DIFFERENCES_NOT_FOUND
        logger.debug("Storing reconciliation results for '$party'. This may take time.")
        repository.storeStatus(dbStatus.copy(lastSuccessfulReconciliationTimeStarted = dbStatus.lastReconciliationTimeStarted,
                lastSuccessfulReconciliationTimeFinished = dateTime,
                lastSuccessfulReconciliationStatus = result,
                lastSuccessfulReconciliationResult = serializer.serialize(transactionIds),
                lastReconciliationTimeFinished = dateTime,
                lastReconciliationStatus = result,
                lastReconciliationError = ""))
        logger.debug("Finished storing reconciliation results for '$party'.")
    }

    /**
     * Replaces the stored difference set on a record the caller has already loaded, and leaves all
     * timestamps unchanged. For example, if the record holds FAILED overall and DIFFERENCES_FOUND
     * as its last success, a refresh with an empty set stores DIFFERENCES_NOT_FOUND as the last
     * success but keeps FAILED overall.
     */
    @Suspendable
    fun updateRefreshedReconciliationStatus(dbStatus: ReconciliationStatus, newTransactionsDifference: Set<SecureHash>) {
        val lastSuccessfulStatus = if (newTransactionsDifference.any()) ReconciliationStatusFlags.DIFFERENCES_FOUND
            else ReconciliationStatusFlags.DIFFERENCES_NOT_FOUND
        // The overall status only follows the refreshed result when it currently mirrors the last successful one
        repository.storeStatus(dbStatus.copy(lastSuccessfulReconciliationStatus = lastSuccessfulStatus,
                lastSuccessfulReconciliationResult = serializer.serialize(newTransactionsDifference),
                lastReconciliationStatus = if (dbStatus.lastSuccessfulReconciliationStatus == dbStatus.lastReconciliationStatus)
                    lastSuccessfulStatus else dbStatus.lastReconciliationStatus))
    }

    /**
     * Only the overall fields change, so the last successful result and its times stay visible
     * after a failure. The error text is replaced by the given reason.
     */
    @Suspendable
    fun persistFailedResultStatus(reason: String, party: Party, isRequester: Boolean) {
        val dbStatus = repository.getStatus(party, isRequester)
        val dateTime = System.currentTimeMillis()
        logger.debug("Storing reconciliation failure for '$party'.")
        repository.storeStatus(dbStatus.copy(lastReconciliationTimeFinished = dateTime,
                lastReconciliationStatus = ReconciliationStatusFlags.FAILED,
                lastReconciliationError = reason))
        logger.debug("Finished storing reconciliation failure for '$party'.")
    }

    @Suspendable
    fun persistStoppedResultStatus(party: Party, isRequester: Boolean) {
        val dbStatus = repository.getStatus(party, isRequester)
        val dateTime = System.currentTimeMillis()
        logger.debug("Storing reconciliation stop for '$party'.")
        // Only a run still IN_PROGRESS becomes STOPPED; records that are finished, failed or
        // already stopped are not written at all.
        if (dbStatus.lastReconciliationStatus == ReconciliationStatusFlags.IN_PROGRESS) {
            repository.storeStatus(dbStatus.copy(lastReconciliationTimeFinished = dateTime,
                    lastReconciliationStatus = ReconciliationStatusFlags.STOPPED))
        }
        logger.debug("Finished storing reconciliation stop for '$party'.")
    }
}
