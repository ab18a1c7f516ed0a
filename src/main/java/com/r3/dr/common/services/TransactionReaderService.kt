/*
 * Pages through the node's stored transactions with HQL queries run in the node's entity manager,
 * and counts them. Callers pass the last txId they saw to get the next page in ascending txId
 * order. Null starts from the first row, so passing each page's last id back walks the whole
 * table.
 */
package com.r3.dr.common.services

import net.corda.core.node.AppServiceHub
import net.corda.core.node.services.CordaService
import net.corda.core.serialization.SingletonSerializeAsToken
import net.corda.node.services.persistence.DBTransactionStorage

@CordaService
class TransactionReaderService (private val appServiceHub: AppServiceHub) : SingletonSerializeAsToken() , TransactionReader {


    /**
     * Fetches [numRows] from transaction table starting after [rowsAfterTxId]
     * ordered by the transactionId column (lexicographically).
     */
    override fun fetchRowsFrom(rowsAfterTxId : String?, numRows : Int) : List<DBTransactionStorage.DBTransaction> {

        if (numRows < 1) {
            throw IllegalArgumentException("numRows must be greater than 0.")
        }

        // The WHERE clause appears only when rowsAfterTxId is non-null, which matches the branch
        // below that binds :lastId. Binding the parameter without the clause would fail.
        val hqlSelectQuery = StringBuilder()
                .append("SELECT tx ")
                .append(" FROM DBTransactionStorage\$DBTransaction AS tx")
                .append("  ")
                .append(if (rowsAfterTxId != null) "WHERE tx.txId > :lastId" else "")
                .append("    ORDER BY tx.txId")
                .toString()

        return appServiceHub.withEntityManager {
            if (rowsAfterTxId == null) {
                createQuery(hqlSelectQuery).setMaxResults(numRows)
                        .resultList
                        .map { it as DBTransactionStorage.DBTransaction }
            } else {
                createQuery(hqlSelectQuery)
                        .setParameter("lastId", rowsAfterTxId)
                        .setMaxResults(numRows)
                        .resultList
                        .map { it as DBTransactionStorage.DBTransaction }
            }
        }
    }

    /**
     * A current number of rows in transaction table
     */
    override fun getCurrentRowCount() : Long {
        return appServiceHub.withEntityManager {
            // COUNT makes the query return exactly one Long row, so single() holds.
            createQuery("SELECT COUNT(tx_id) FROM DBTransactionStorage\$DBTransaction as tx").resultList.single() as Long
        }
    }
}
