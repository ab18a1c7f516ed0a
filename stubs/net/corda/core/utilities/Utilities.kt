// Stand-in for the Corda node's API (see README): not the real Corda, only what this CorDapp calls.
package net.corda.core.utilities

import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class ByteSequence(val bytes: ByteArray)

fun ByteArray.sequence() = ByteSequence(this)

/** Waits for the value, throwing the exception the work ended with rather than a wrapper. */
fun <V> Future<V>.getOrThrow(timeout: Duration? = null): V = try {
    if (timeout == null) get() else get(timeout.toMillis(), TimeUnit.MILLISECONDS)
} catch (e: ExecutionException) {
    throw e.cause ?: e
}
