/*
 * Declares a serializable, suspendable pause for a given duration; the Nothing? return type means
 * it can only return null.
 */
package com.r3.dr.common.util

import co.paralleluniverse.fibers.Suspendable

import java.time.Duration

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
interface Sleeper {
    @Suspendable
    fun sleep(duration: Duration) : Nothing?
}
