// Stand-in for the Corda node's API (see README): not the real Corda, only what this CorDapp calls.
package net.corda.core.messaging

import java.util.concurrent.CompletableFuture

/** A started flow: [returnValue] completes with its result or exception; cancelling it kills the flow. */
class FlowHandle<T>(val returnValue: CompletableFuture<T>)
