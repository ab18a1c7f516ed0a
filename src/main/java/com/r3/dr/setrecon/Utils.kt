/*
 * Turns byte data into BigInteger hashes using digest wrappers built with distinct byte arguments:
 * six for IBF use and one for IDs. It also has helpers for byte conversion and non-negative
 * remainders.
 */
package com.r3.dr.setrecon

import java.math.BigInteger

private val IBFDigestFunctions = Array(6) {
    MessageDigestWrapper(it.toByte())
}

private val idDigestFunction = MessageDigestWrapper((0x7D).toByte())

fun genIdHash(data: ByteArray) = idDigestFunction.digest(data).toBigIntHash()

fun genHash(data: ByteArray) = genHashes(data, 1)[0]

/**
 * The hashes argument must be between 0 and 6, since only six digest functions exist.
 */
fun genHashes(data: ByteArray, hashes: Int) = Array(hashes) { IBFDigestFunctions[it].digest(data).toBigIntHash() }

@Suppress("NOTHING_TO_INLINE")
private inline fun ByteArray.toBigIntHash(): BigInteger = BigInteger(this)

fun BigInteger.toUnpaddedByteArray(): ByteArray {
    val byteArray = this.toByteArray()

    // Drops the sign byte added for positive values with a set top bit, so 255 gives [0xFF], not
    // [0x00, 0xFF]. A lone zero byte is kept.
    return if (byteArray.first() == 0.toByte() && byteArray.size > 1) {
        byteArray.copyOfRange(1, byteArray.size)
    } else {
        byteArray
    }
}

/**
 * Absolute value of the remainder of this value divided by [operand].
 */
fun BigInteger.bigMod(operand: Int) = this.remainder(operand.toBigInteger()).abs().toInt()
