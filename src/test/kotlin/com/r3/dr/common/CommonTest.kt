/*
 * Checks shared helpers against fakes: a transaction iterator fed by an in-memory row reader and a
 * text deserializer, a request limiter on a clock the test sets, the exponential fallback timeout
 * generator with and without jitter, and the duration formatter.
 */
package com.r3.dr.common

import com.r3.dr.common.extensions.formatAsStr
import com.r3.dr.common.serialization.Deserializer
import com.r3.dr.common.services.TransactionReader
import com.r3.dr.common.transaction.TransactionIterator
import com.r3.dr.common.util.ExponentialFallbackTimeoutGenerator
import com.r3.dr.common.util.RequestLimiter
import java.time.Duration
import net.corda.node.services.persistence.DBTransactionStorage.DBTransaction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommonTest {
    /**
     * Returns rows whose txId sorts after the given id, in list order, and records the id each
     * page starts after; the one-digit ids id1 to id7 sort as text in numeric order.
     */
    private class Rows(private val rows: List<DBTransaction>) : TransactionReader {
        val pagesAfter = mutableListOf<String?>()
        override fun fetchRowsFrom(rowsAfterTxId: String?, numRows: Int) =
                rows.filter { rowsAfterTxId == null || it.txId > rowsAfterTxId }.take(numRows).also { pagesAfter += rowsAfterTxId }
        override fun getCurrentRowCount() = rows.size.toLong()
    }

    /**
     * Throws IllegalArgumentException only on the text named unreadable, so that a single row
     * fails.
     */
    private class Text(private val unreadable: String? = null) : Deserializer<String> {
        override fun deserialize(bytes: ByteArray) = String(bytes).also { require(it != unreadable) { "unreadable $it" } }
    }

    @Test
    fun `the transaction iterator reads every row page by page, fails on a row it cannot read and lets its workers end after an early stop`() {
        val rows = (1..7).map { DBTransaction("id$it", "tx$it".toByteArray()) }
        val reader = Rows(rows)
        // Compared as a set because two workers may hand rows back out of order.
        assertEquals((1..7).map { "tx$it" }.toSet(), TransactionIterator(reader, Text(), pageSize = 3, poolSize = 2).toSet())
        // Seven rows in pages of three come as 3, 3 and 1, and no page is requested after id6.
        assertEquals(listOf(null, "id3", "id6"), reader.pagesAfter)
        // The deserializer's own exception and message reach the caller unwrapped.
        val failure = assertThrows(IllegalArgumentException::class.java) { TransactionIterator(Rows(rows), Text("tx5"), 3, 2).toList() }
        assertEquals("unreadable tx5", failure.message)
        val workers = mutableSetOf<Thread>()
        assertEquals("tx1", TransactionIterator(Rows(rows), object : Deserializer<String> {
            override fun deserialize(bytes: ByteArray) = String(bytes).also { synchronized(workers) { workers += Thread.currentThread() } }
        }, 3, 1).first())
        val worker = synchronized(workers) { workers.single() }
        // After first() stops reading early, the single worker thread must still end within five
        // seconds.
        worker.join(5000)
        assertFalse(worker.isAlive)
    }

    @Test
    fun `the request limiter allows maxEvents for each item in each fixed window`() {
        var now = 0L
        val limiter = object : RequestLimiter<String>(2, Duration.ofSeconds(1)) {
            override fun getCurrentTimeInMillis() = now
        }
        // Two events per item per window, so the third call for a exceeds while b keeps its own
        // count.
        assertEquals(listOf(false, false, true), List(3) { limiter.isExceedingLimit("a") })
        assertFalse(limiter.isExceedingLimit("b"))
        // 999 ms is still in the window that began at 0; at 1000 a new window starts and the count
        // for a resets.
        now = 999
        assertTrue(limiter.isExceedingLimit("a"))
        now = 1000
        assertFalse(limiter.isExceedingLimit("a"))
    }

    @Test
    fun `fallback timeouts grow exponentially, with a jitter of up to half when asked`() {
        val plain = ExponentialFallbackTimeoutGenerator()
        // The gaps between the delays, 2 and then 4 minutes, double.
        assertEquals(listOf(12L, 14L, 18L), (0..2).map { plain.getNext(it).toMinutes() })
        val jittered = ExponentialFallbackTimeoutGenerator(applyRandom = true)
        // A jitter of up to half of 12 minutes gives 6 to 18 minutes.
        repeat(20) { assertTrue(jittered.getNext(0) in Duration.ofMinutes(6)..Duration.ofMinutes(18)) }
        assertThrows(IllegalArgumentException::class.java) { plain.getNext(null) }
    }

    @Test
    fun `durations format from their largest unit down, without a sign`() {
        assertEquals("1 hrs, 0 min, 0 s, 5 ms, 0 ns", Duration.ofHours(1).plusMillis(5).formatAsStr())
        assertEquals("2 s, 0 ms, 7 ns", Duration.ofSeconds(-2).minusNanos(7).formatAsStr())
        assertEquals("0 ns", Duration.ZERO.formatAsStr())
    }
}
