/*
 * Peels a subtracted invertible Bloom filter to recover the set difference. Pure cells are queued;
 * each one yields a single id, which is XORed out of every cell it hashes to, and this can make
 * new cells pure. A positive count means the id is missing at the responder, and a negative one
 * means it is missing at the initiator. Anything left non-zero afterwards means decoding failed.
 */
package com.r3.dr.setrecon

import java.math.BigInteger
import java.util.LinkedList

open class IBFDecoder {
    @Throws(IBFException::class)
    open fun decode(cells: Array<Cell>, numberOfHashFunctions: Int = 3): IBFResult {
        val missingAtResponder = LinkedHashSet<BigInteger>()
        val missingAtInitiator = LinkedHashSet<BigInteger>()
        val pureCells = LinkedList<Cell>(cells.filter(Cell::isPure))

        while (pureCells.isNotEmpty()) {
            val pureCell = pureCells.poll()
            // A queued cell may have changed since it was queued, so its purity is checked again.
            if (!pureCell.isPure()) continue

            val elementId = pureCell.idSum
            val count = pureCell.count

            when {
                count > 0 -> missingAtResponder.add(elementId)
                else -> missingAtInitiator.add(elementId)
            }

            val sid = elementId.toUnpaddedByteArray()

            genHashes(sid, numberOfHashFunctions).forEach {
                val j = it.bigMod(cells.size)
                val cell = cells[j]
                // The caller's cells array is changed in place.
                cell.idSum = cell.idSum.xor(elementId)
                cell.hashSum = cell.hashSum.xor(genIdHash(sid))
                cell.count -= count

                if (cell.isPure()) pureCells.add(cell)
            }
        }

        // Leftover data means some cells never became pure, so decoding fails with IBFException.
        cells.forEach { if (it.idSum != BigInteger.ZERO || it.hashSum != BigInteger.ZERO || it.count != 0) throw IBFException("Can't decode") }
        return IBFResult(missingAtResponder, missingAtInitiator)
    }
}
