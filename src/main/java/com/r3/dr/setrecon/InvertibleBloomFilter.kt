package com.r3.dr.setrecon

import java.math.BigInteger

import net.corda.core.serialization.ConstructorForDeserialization
import net.corda.core.serialization.CordaSerializable

/**
 * An implementation of the invertible bloom filter.
 */
@CordaSerializable
open class InvertibleBloomFilter @ConstructorForDeserialization constructor(val cells: Array<Cell>, private val numberOfHashFunctions: Int) {

    /**
     * All cells start empty.
     */
    constructor(ibfSize: Int, numberOfHashFunctions: Int) : this(Array(ibfSize) { Cell() }, numberOfHashFunctions)

    /**
     * Adds the given value to the IBF.
     * @param id the value to be added.
     */
    open fun add(id: BigInteger) {
        val sid = id.toUnpaddedByteArray()
        // The id hash is computed once and stored in every cell the id maps to.
        val idHash = genIdHash(sid)
        genHashes(sid, numberOfHashFunctions).forEach {
            // Different hashes can reduce to the same index, so one id may be added to the same
            // cell more than once.
            val idx = it.bigMod(cells.size)
            cells[idx].add(id, idHash)
        }
    }

    /**
     * Adds all of the given values to the IBF.
     * @param ids the values to be added.
     */
    open fun addAll(ids: Set<BigInteger>) {
        ids.forEach { add(it) }
    }

    /**
     * Checks if the given value exists in the IBF.
     * @param id the value to be checked.
     * @return true is this IBS contains the specified element.
     */
    open fun contains(id: BigInteger): Boolean {
        val sid = id.toUnpaddedByteArray()
        genHashes(sid, numberOfHashFunctions).forEach {
            val idx = it.bigMod(cells.size)
            // One empty mapped cell proves absence. True only means every mapped cell is
            // non-empty, which other ids can cause.
            if (cells[idx].count == 0) {
                return false
            }
        }
        return true
    }

    /**
     * Subtracts IBF cells given as an input parameter from the cells in this IBF.
     * @param b2 the subtrahend IBF array of cells.
     * @return IBF array of cells which is given by the difference of the minuend and subtrahend.
     */
    @Suppress("EXPERIMENTAL_FEATURE_WARNING")
    open infix fun subtract(b2: Array<Cell>): Array<Cell> {
        val b1 = cells
        // The result is sized by the subtrahend, so this filter needs at least as many cells. Both
        // filters must use the same hash count for cells to line up.
        return Array(b2.size) { Cell() }.also { res ->
            res.indices.forEach { b1[it].subtract(b2[it], res[it]) }
        }
    }
}
