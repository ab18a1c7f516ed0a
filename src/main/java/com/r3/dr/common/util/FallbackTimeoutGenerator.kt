/*
 * Declares the serializable contract that yields the wait duration for a given retry attempt.
 */
package com.r3.dr.common.util

import java.time.Duration

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
interface FallbackTimeoutGenerator {
    fun getNext(retryAttempt: Int?): Duration
}
