// Stand-in for the Corda node's API (see README): not the real Corda, only what this CorDapp calls.
package net.corda.core.messaging

import java.util.concurrent.CompletableFuture
import net.corda.core.flows.StateMachineRunId

/** A started flow: [returnValue] completes with its result or exception; cancelling it kills the flow. */
class FlowHandle<T>(val id: StateMachineRunId, val returnValue: CompletableFuture<T>)
