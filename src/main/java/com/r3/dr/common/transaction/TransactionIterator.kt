package com.r3.dr.common.transaction

import com.r3.dr.common.serialization.Deserializer
import com.r3.dr.common.services.TransactionReader
import com.r3.dr.common.util.concurrent.newLoggedFixedThreadPool
import net.corda.node.services.persistence.DBTransactionStorage.DBTransaction
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.util.NoSuchElementException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * [Sequence] that lazily iterates through Transactions, deserializing on the fly. Suitable for massive amounts of
 * data.
 *
 * @param transactionReader An object providing transactions based on given txId and number of transactions.
 * @param transactionDeserializer Deserialization from bytes to some object of a generic type.
 * @param pageSize Number of rows that will be fetched from the database in single query.
 * @param poolSize Number of workers deserializing transactions in parallel.
 */
class TransactionIterator<T>(private val transactionReader: TransactionReader,
                             private val transactionDeserializer: Deserializer<T>,
                             private val pageSize: Int = DEFAULT_PAGE_SIZE,
                             private val poolSize: Int = DEFAULT_POOL_SIZE) : Sequence<T> {

    companion object {
        const val DEFAULT_PAGE_SIZE = 100
        const val DEFAULT_POOL_SIZE = 10
    }

    private val logger : Logger = LogManager.getLogger()

    init {
        require(pageSize > 0) { "The page size must be greater than zero." }
        require(poolSize > 0) { "The pool size must be greater than zero." }
    }

    // Idle workers end, so none stay alive when the consumer stops before the last page is read.
    private val threadPool = (newLoggedFixedThreadPool(poolSize, logger) as ThreadPoolExecutor).apply {
        setKeepAliveTime(1, TimeUnit.SECONDS)
        allowCoreThreadTimeOut(true)
    }
    internal val resultsQueue = LinkedBlockingQueue<ResultsObject<T?>>()
    private var lastTxId: String? = null
    private var atStartOfList = true
    private var atEndOfList = false
    private var iterationComplete = false
    internal val resultsLock = ReentrantLock()
    // the number of transactions that have been queued for processing but have not distributed to the queue yet.
    internal var activeCount = 0

    /**
     * This counts jobs waiting in the pool, not results, and is only used for tracing.
     */
    private fun getQueueSize(): Int = threadPool.queue.size

    private fun enqueueJobs() {
        val txPage = readNextPageOfTransactions()
        // less items read in than requested, so no further DB access required
        if (txPage.size < pageSize) {
            atEndOfList = true
        }

        txPage.forEach { transaction ->
            // activeCount is incremented here, in the main thread, so we can wait for all the active values to
            // distribute to the queue
            activeCount++
            threadPool.execute {
                try {
                    val deserializedTransaction = transactionDeserializer.deserialize(transaction.transaction)
                    resultsLock.withLock {
                        resultsQueue.put(ResultsObject(transaction.txId, deserializedTransaction))
                        activeCount--
                    }
                }
                catch (exception: Exception) {
                    resultsLock.withLock {
                        resultsQueue.put(ResultsObject<T?>(transaction.txId, exception = exception))
                        activeCount--
                    }
                }
            }
        }

        // close the thread pool when there are no more transactions to fetch
        if (atEndOfList) {
            // Jobs already submitted still finish, but no new ones are accepted.
            threadPool.shutdown()
        }
    }

    private fun readNextPageOfTransactions(): List<DBTransaction> {
        val txPage = transactionReader.fetchRowsFrom(lastTxId, pageSize)
        // store the last transaction ID as we will need it in the next loop
        if (txPage.any()) {
            // The next page starts after this id. An empty page leaves it unchanged.
            lastTxId = txPage.last().txId
        }
        return txPage
    }

    override fun iterator() : Iterator<T> {
        return object : Iterator<T> {
            override fun hasNext(): Boolean {
                if (iterationComplete) {
                    return false
                }

                // empty queue with no active processing means we have no more elements to return...
                // this check is done before any new transactions are queued, as we start with an active count of 0
                resultsLock.withLock {
                    // The first call always fetches. After that, a new page is read only when
                    // nothing is buffered or pending, so at most one page is in flight.
                    if (atStartOfList || !atEndOfList && activeCount == 0 && resultsQueue.none()) {
                        atStartOfList = false
                        enqueueJobs()
                    }
                    if (logger.isTraceEnabled) {
                        logger.trace("end of list: $atEndOfList, queue size: ${getQueueSize()}, unprocessed count: $activeCount, empty: ${resultsQueue.isEmpty()}")
                    }
                    // Pending work counts as an element, because next() blocks on take() until a
                    // worker delivers it.
                    if (resultsQueue.any() || activeCount > 0) {
                        return true
                    }
                }

                // Any later hasNext call returns false, and next throws NoSuchElementException.
                iterationComplete = true
                threadPool.shutdownNow()
                return false
            }

            override fun next() : T {
                // hasNext fetches elements from the database
                if (!hasNext()) {
                    throw NoSuchElementException("There are no more elements in the sequence.")
                }

                // With more than one worker, results arrive in completion order, not in read
                // order.
                val result = resultsQueue.take()

                result.exception?.apply {
                    logger.error("Could not retrieve or deserialize transaction with id ${result.id}.")
                    throw this
                }

                return result.deserializedTransaction!!
            }
        }
    }

    /**
     * Contains the result of an individual transaction being received - either the deserialized transaction
     * or an exception. Also has the transaction id.
     */
    internal data class ResultsObject<T>(val id: String, val deserializedTransaction: T? = null, val exception: Exception? = null)
}
