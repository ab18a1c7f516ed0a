/*
 * Checks set reconciliation over invertible Bloom filters: subtracting and decoding filters, a
 * decode that stalls, strata estimates of the difference size, the reconciler's retries with
 * larger filters, and turning decoded ids back into 32-byte hashes.
 */
package com.r3.dr.setrecon

import com.r3.dr.common.extensions.toBigInteger
import java.math.BigInteger
import net.corda.core.crypto.SecureHash
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SetReconTest {
    private fun ids(range: IntRange) = range.map { BigInteger.valueOf(it.toLong()) }.toSet()

    @Test
    fun `filters subtract and decode into the differences of both sides`() {
        val ours = InvertibleBloomFilter(30, 3).apply { addAll(ids(1..40) + ids(101..102)) }
        val theirs = InvertibleBloomFilter(30, 3).apply { addAll(ids(1..40) + ids(201..201)) }
        assertTrue(ours.contains(BigInteger.valueOf(101)))
        // Subtracting their cells cancels the 40 shared ids; ids only in ours come back as missing
        // at the responder, and ids only in theirs as missing at the initiator.
        val result = IBFDecoder().decode(ours subtract theirs.cells, 3)
        assertEquals(ids(101..102), result.missingAtResponder)
        assertEquals(ids(201..201), result.missingAtInitiator)
    }

    @Test
    fun `a decode stalls when the filter holds more differences than it can peel`() {
        // Fifty ids in four cells are more than the decoder can peel, so it throws IBFException.
        assertThrows(IBFException::class.java) { IBFDecoder().decode(InvertibleBloomFilter(4, 3).apply { addAll(ids(1..50)) }.cells, 3) }
    }

    @Test
    fun `the strata estimator counts a small difference exactly and scales a large one, with any number of strata`() {
        fun estimator(set: Set<BigInteger>) = StrataEstimator().apply { encode(set) }
        // Against 970 ids out of 1000, a difference of 30 is counted exactly.
        assertEquals(30, estimator(ids(1..1000)).decode(estimator(ids(31..1000))))
        val estimate = estimator(ids(1..5000)).decode(estimator(ids(1..1)))
        // For a difference of 4999, the test accepts anything from about half to about double.
        assertTrue(estimate in 2500..10000, "estimate $estimate")
        fun twoStrata(set: Set<BigInteger>) = StrataEstimator(numberOfIBFs = 2).apply { encode(set) }
        assertEquals(10, twoStrata(ids(1..10)).decode(twoStrata(emptySet())))
    }

    @Test
    fun `the reconciler grows the filter after each failed decode and gives up after its attempts`() {
        val requests = mutableListOf<Pair<Int, Int>>()
        val fetcher = object : IBFDataFetcher {
            override fun fetch(ibfSize: Int, numberOfHashFunctions: Int) =
                    InvertibleBloomFilter(ibfSize, numberOfHashFunctions).apply { requests += ibfSize to numberOfHashFunctions; addAll(ids(1..20) + ids(300..302)) }
        }
        // Throws on the first two decodes, then decodes normally.
        val failingTwice = object : IBFDecoder() {
            var failures = 2
            override fun decode(cells: Array<Cell>, numberOfHashFunctions: Int) =
                    if (failures-- > 0) throw IBFException("stalled") else super.decode(cells, numberOfHashFunctions)
        }
        val result = Reconciler(3, fetcher, decoder = failingTwice).reconcile(ids(1..20) + ids(400..400), 4)
        // For an estimate of 4, the first filter has 9 cells and 4 hash functions; each failed
        // decode adds 4 cells, and the third attempt succeeds.
        assertEquals(listOf(9 to 4, 13 to 4, 17 to 4), requests)
        assertEquals(ids(300..302), result.missingAtInitiator)
        assertEquals(ids(400..400), result.missingAtResponder)

        failingTwice.failures = 2
        // With only two attempts, both of which fail, the reconciler throws ReconcilerException.
        assertThrows(ReconcilerException::class.java) { Reconciler(2, fetcher, decoder = failingTwice).reconcile(ids(1..20), 4) }
        requests.clear()
        Reconciler(1, fetcher).reconcile(ids(1..20), 201)
        // An estimate of 201 asks for 301 cells and 3 hash functions.
        assertEquals(listOf(301 to 3), requests)
        assertThrows(IllegalArgumentException::class.java) { Reconciler(1, fetcher).reconcile(ids(1..20), 0) }
    }

    @Test
    fun `decoded ids are padded back into 32-byte hashes`() {
        // Two zero bytes come before 0x80, so the number's bytes are shorter than 32 and must be
        // padded back to match.
        val hash = SecureHash.SHA256(ByteArray(32).also { it[2] = 0x80.toByte(); it[31] = 1 })
        assertEquals(setOf(hash), IBFResult(setOf(hash.toBigInteger()), emptySet()).missingAtResponderHashes)
        // A number of 265 bits needs 34 bytes, more than a hash holds.
        assertThrows(IllegalArgumentException::class.java) { IBFResult(emptySet(), setOf(BigInteger.ONE.shiftLeft(264))) }
        // 255 gives the single byte 0xFF, without the zero sign byte that BigInteger.toByteArray
        // adds.
        assertArrayEquals(byteArrayOf(-1), BigInteger.valueOf(255).toUnpaddedByteArray())
    }
}
