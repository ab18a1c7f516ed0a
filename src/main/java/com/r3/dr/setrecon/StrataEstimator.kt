package com.r3.dr.setrecon

import java.math.BigInteger

import kotlin.math.pow

import net.corda.core.serialization.CordaSerializable

import org.apache.logging.log4j.LogManager

/**
 * This class is used to estimate the setDiff between two sets.
 */
@CordaSerializable
class StrataEstimator(private val numberOfIBFs: Int = NUM_IBFS,
                      private val numberOfCells: Int = NUM_CELLS,
                      private val ibfs: Array<InvertibleBloomFilter> = Array(numberOfIBFs) { InvertibleBloomFilter(numberOfCells, NUM_HASH_FUNC) }) {
    private val logger = LogManager.getLogger()

    /**
     * Encodes the given set as a strata estimator construct.
     * @param se1 the set which will be encoded.
     */
    fun encode(se1: Set<BigInteger>) {
        // With a uniform hash, stratum i receives about 1 in 2^(i+1) elements.
        for (element in se1) {
            // The stratum is the number of trailing zero bits of the element's hash, and the last
            // stratum also takes the hashes with more zero bits than there are strata:
            val stratum = element.trailingZeros().coerceAtMost(ibfs.size - 1)

            // The element is inserted in the IBF of its stratum (strata count from 0):
            ibfs[stratum].add(element)
        }
    }

    /**
     * Decodes the differences between two strata estimators.
     * @param se2 the remote strata estimator, to be diff-ed with this object.
     */
    fun decode(se2: StrataEstimator): Int {
        // For example, 12 elements counted when stratum 3 fails gives 12 * 2^4 = 192.
        val calculateReturnValue = { count: Int, step: Int ->
            // Estimate the setDiff: the number of decoded elements multiplied by 2 to the power of (step + 1).
            count * (2.0).pow(step + 1).toInt()
        }
        val ibfs2 = se2.ibfs
        // The subtracted IBFs contain only elements which are present in the set difference:
        var count = 0
        val decoder = IBFDecoder()
        // Strata are walked from the sparsest down, and -1 marks that every stratum decoded.
        for (i in ibfs.size - 1 downTo -1) {
            if (i < 0) {
                // At -1 the factor is 2^0 = 1, so the exact count is returned.
                return calculateReturnValue(count, i)
            }
            // Both estimators must have the same number of filters and cells per filter.
            val subResult = this.ibfs[i] subtract (ibfs2[i].cells)
            val decResult = try {
                decoder.decode(subResult)
            } catch (ex: IBFException) {
                logger.trace("Failed to decode the IBF", ex)
                // Only the strata above i were counted, and they hold about 1 in 2^(i+1) of the
                // differences, so the count is scaled by that factor.
                return calculateReturnValue(count, i)
            }
            count += decResult.missingAtInitiator.size + decResult.missingAtResponder.size
        }
        return (count * DELTA_COEFFICIENT).toInt()
    }

    /**
     * Returns the number of trailing zero bits of this value's hash.
     */
    private fun BigInteger.trailingZeros(): Int {
        // Only the low 32 bits of the hash are used, giving a result from 0 to 32.
        return genHash(this.toUnpaddedByteArray()).toInt().countTrailingZeroBits()
    }

    companion object {
        const val DELTA_COEFFICIENT = 1.39
        const val NUM_IBFS = 32
        const val NUM_CELLS = 100
        const val NUM_HASH_FUNC = 3
    }
}
