/*
 * Computes retry timeouts that grow exponentially: the initial duration plus 2^(retryAttempt+1)
 * minutes, optionally shifted by a random offset of up to half that total either way.
 */
package com.r3.dr.common.util

import java.time.Duration
import java.util.Random
import kotlin.math.pow

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
class ExponentialFallbackTimeoutGenerator(
        private val initial: Duration = Duration.ofMinutes(10),
        private val applyRandom: Boolean = false
) : FallbackTimeoutGenerator {

    override fun getNext(retryAttempt: Int?): Duration {
        requireNotNull(retryAttempt) { "retryAttempt cannot be null!" }
        // With the default 10 minutes, attempt 0 gives 12 minutes and attempt 3 gives 26 minutes.
        val timeout = initial.toMillis() + Duration.ofMinutes(2f.pow(retryAttempt + 1).toLong()).toMillis()
        return Duration.ofMillis(if (applyRandom) timeout + nextRandom(timeout) else timeout)
    }

    // Random offset of up to half of the given time, either positive or negative.
    private fun nextRandom(time: Long): Long {
        return Random().nextInt((time / 2).toInt()) * (if (Random().nextInt() < 0) -1L else 1L)
    }

}
