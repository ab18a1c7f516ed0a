/*
 * Holds one cell of an invertible Bloom filter: an XOR of element ids, an XOR of their hashes, and
 * a signed count. Filters are compared cell by cell with subtract, and IBFDecoder peels the result
 * using isPure.
 */
package com.r3.dr.setrecon

import java.math.BigInteger
import net.corda.core.serialization.CordaSerializable

@CordaSerializable
class Cell {
    var count: Int = 0
    var idSum: BigInteger = BigInteger.ZERO
    var hashSum: BigInteger = BigInteger.ZERO

    /**
     * A cell with one net element has count ±1 and a hashSum equal to the hash of its idSum, which
     * filters out mixed cells whose counts happen to net to ±1.
     */
    fun isPure(): Boolean = (count == -1 || count == 1) && genIdHash(idSum.toUnpaddedByteArray()) == hashSum

    fun add(id: BigInteger, idHashValue: BigInteger) {
        idSum = idSum.xor(id)
        hashSum = hashSum.xor(idHashValue)
        ++count
    }

    /**
     * differenceCell lets callers reuse an existing cell instead of allocating a new one.
     */
    fun subtract(subtrahendCell: Cell, differenceCell: Cell = Cell()): Cell {
        differenceCell.idSum = idSum.xor(subtrahendCell.idSum)
        differenceCell.hashSum = hashSum.xor(subtrahendCell.hashSum)
        differenceCell.count = count - subtrahendCell.count
        return differenceCell
    }
}
