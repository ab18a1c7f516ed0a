package com.r3.dr.common.extensions

import java.math.BigInteger

import net.corda.core.crypto.SecureHash

// SecureHash renders as a hex string
const val SECURE_HASH_RADIX = 16

/**
 * The hex text has no minus sign, so the result is never negative.
 */
fun SecureHash.toBigInteger(): BigInteger = BigInteger(this.toString(), SECURE_HASH_RADIX)
