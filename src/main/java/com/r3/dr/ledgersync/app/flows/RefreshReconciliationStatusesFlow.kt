/*
 * Revisits every party whose stored reconciliation status carries DIFFERENCES_FOUND and checks
 * which transaction ids in its stored difference are now present in the node's database. If any
 * are, the status is persisted again with those ids removed; if none are, the party is only
 * logged. Each party is handled on its own, in the order the repository returns them.
 */
package com.r3.dr.ledgersync.app.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.common.extensions.tilNowAsStr
import com.r3.dr.common.persistence.NodeDatabaseRepository
import com.r3.dr.ledgersync.app.DefaultPersistenceFactory
import com.r3.dr.ledgersync.app.DefaultSerializer
import com.r3.dr.ledgersync.app.extensions.deserializeAndGetReconciliationResult
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusRepository
import java.time.Instant
import net.corda.core.crypto.SecureHash
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import org.slf4j.MarkerFactory

/**
 * A flow to check currently missing transactions for every party with reconciliation status flags
 * indicating a difference and update the status if they have been recovered since the last reconciliation.
 */
@StartableByRPC
class RefreshReconciliationStatusesFlow : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        val reconciliationStatusRepository = ReconciliationStatusRepository(serviceHub)
        val nodeTransactionsRepository = NodeDatabaseRepository(serviceHub)
        val marker = MarkerFactory.getMarker("RefreshReconciliationStatusesFlow")

        reconciliationStatusRepository.getStatuses(ReconciliationStatusFlags.DIFFERENCES_FOUND)
                .forEach {
                    val partyName = it.partyName
                    logger.info(marker, "Refreshing reconciliation status for '$partyName'.")
                    // The stored difference is deserialized so its ids can be checked one by one
                    // against the node's transactions.
                    val currentDifference = it.deserializeAndGetReconciliationResult()
                    val recoveredTransactions = mutableSetOf<SecureHash>()
                    // For example, a difference of {A, B, C} where the node now holds B yields a
                    // recovered set of {B}.
                    currentDifference.forEach { id ->
                        if (nodeTransactionsRepository.hasTransaction(id))
                            recoveredTransactions.add(id)
                    }
                    if (recoveredTransactions.isNotEmpty()) {
                        logger.info(marker, "Updating reconciliation status for '$partyName'. This may take time.")
                        // A persister is built only for parties that have recovered transactions,
                        // and a fresh one is built for each such party.
                        val persistenceFactory = DefaultPersistenceFactory(DefaultSerializer())
                        val persister = persistenceFactory.createPersister(serviceHub)
                        val persistTime = Instant.now()
                        // Continuing the example, the status is rewritten with the remaining {A,
                        // C}; if every id was recovered, an empty difference is passed.
                        persister.updateRefreshedReconciliationStatus(it, currentDifference - recoveredTransactions)
                        logger.info("Persisting refreshed reconciliation for '$partyName' took ${persistTime.tilNowAsStr()}.")
                    } else {
                        logger.debug(marker, "Reconciliation status has not changed for '$partyName'.")
                    }
                }
    }
}
