package com.r3.dr.setrecon

import co.paralleluniverse.fibers.Suspendable

import java.math.BigInteger

import org.apache.logging.log4j.LogManager

/** The class used for set reconciliation. */
open class Reconciler(private val maxAttempts: Int = STAND_NUM_RETRIES,
                      private val fetcher: IBFDataFetcher,
                      private val ibfProvider: IBFProvider = IBFProvider(),
                      private val decoder: IBFDecoder = IBFDecoder()) {
    private val logger = LogManager.getLogger()

    /**
     * Reconciles the set1 with the remote set.
     * @param set1 set of values to be reconciled with the remote set.
     * @param estimatedDiff number of elements that the sets are different by.
     * @return IBFResult object.
     */
    @Suspendable
    @Throws(ReconcilerException::class)
    open fun reconcile(set1: Set<BigInteger>, estimatedDiff: Int): IBFResult {
        // A zero difference would make every filter zero cells long.
        if (estimatedDiff == 0) {
            throw IllegalArgumentException("The estimated setDiff is 0, no reconciliation is required.")
        }
        // Above 200 estimated differences, 3 hash functions are used, otherwise 4.
        val numberOfHashFunctions = if (estimatedDiff > HASH_FUNCTION_CHANGE_LIMIT) LARGE_DIFF_NUM_HASH_FUNC else SMALL_DIFF_NUM_HASH_FUNC
        var multiplier = getInitialMultiplier(estimatedDiff)
        (1..maxAttempts).forEach {
            // The size is truncated. For example, a difference of 50 gives 1.9 * 50 = 95 cells,
            // and a second attempt gives 2.9 * 50 = 145.
            val ibf1 = ibfProvider.provide((multiplier * estimatedDiff).toInt(), numberOfHashFunctions)
            ibf1.addAll(set1)
            // The remote filter is requested with the same size and hash count as the local one,
            // so their cells line up.
            val ibf2 = fetcher.fetch((multiplier * estimatedDiff).toInt(), numberOfHashFunctions)
            val res = ibf1.subtract(ibf2.cells)
            try {
                return decoder.decode(res, numberOfHashFunctions)
            } catch (ex: IBFException) {
                logger.info("This is attempt # $it, error is ${ex.message}")
                // Each failed decode adds another estimatedDiff cells to the next attempt.
                multiplier += 1
                return@forEach
            }
        }
        // Reached after maxAttempts failed decodes, or at once if maxAttempts is below 1.
        throw ReconcilerException("The maximum number of retries has been exceeded.")
    }

    companion object {
        const val STAND_NUM_RETRIES = 5
        const val LARGE_DIFF_NUM_HASH_FUNC = 3
        const val SMALL_DIFF_NUM_HASH_FUNC = 4
        const val HASH_FUNCTION_CHANGE_LIMIT = 200

        /**
         *  Returns the initial IBF size multiplier for the given estimated set difference.
         */
        fun getInitialMultiplier(setDiff: Int): Double {
            return when (setDiff) {
                in 0..10 -> 2.4
                in 11..20 -> 2.2
                in 21..60 -> 1.9
                in 61..100 -> 1.6
                in 101..600 -> 1.5
                in 601..1000 -> 1.35
                in 1001..6000 -> 1.3
                else -> 1.25
            }
        }
    }
}
