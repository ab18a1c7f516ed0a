package com.r3.dr.common.services

import net.corda.node.services.persistence.DBTransactionStorage

/**
 * Reads the transaction table in pages: pass a page's last txId to fetch the next.
 */
interface TransactionReader {

    /**
     * Fetches [numRows] from transaction table starting after [rowsAfterTxId]
     * ordered by the transactionId column (lexicographically).
     */
    fun fetchRowsFrom(rowsAfterTxId : String?, numRows : Int) : List<DBTransactionStorage.DBTransaction>

    /**
     * A current number of rows in transaction table
     */
    fun getCurrentRowCount() : Long

}
