// Stand-in for the Corda node's API (see README): not the real Corda, only what this CorDapp calls.
// Flows run on threads of the stand-in node (standin.StandInNode), which also carries their messages.
package net.corda.core.flows

import java.time.Duration
import java.util.UUID
import kotlin.reflect.KClass
import net.corda.core.identity.Party
import net.corda.core.node.ServiceHub
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import standin.FlowRun

@Target(AnnotationTarget.CLASS)
annotation class InitiatingFlow

@Target(AnnotationTarget.CLASS)
annotation class InitiatedBy(val value: KClass<out FlowLogic<*>>)

@Target(AnnotationTarget.CLASS)
annotation class StartableByRPC

@Target(AnnotationTarget.CLASS)
annotation class StartableByService

data class StateMachineRunId(val uuid: UUID)

/** Thrown on one side of a session, it is thrown again from the other side's receive. */
open class FlowException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class UntrustworthyData<out T>(val fromUntrustedWorld: T) {
    inline fun <R> unwrap(validator: (T) -> R): R = validator(fromUntrustedWorld)
}

abstract class FlowSession {
    abstract val counterparty: Party

    abstract fun send(payload: Any)

    /** Throws when the message is not a [receiveType], or with the error the other side ended on. */
    abstract fun <R : Any> receive(receiveType: Class<R>): UntrustworthyData<R>

    inline fun <reified R : Any> receive(): UntrustworthyData<R> = receive(R::class.java)
}

abstract class FlowLogic<out T> {
    val logger: Logger = LoggerFactory.getLogger(javaClass)

    /** Set by the node that runs the flow; a sub-flow shares its parent's. */
    internal lateinit var run: FlowRun<*>

    val serviceHub: ServiceHub get() = run.node
    val runId: StateMachineRunId get() = run.id

    abstract fun call(): T

    fun initiateFlow(party: Party): FlowSession = run.initiateFlow(this, party)

    open fun <R> subFlow(subLogic: FlowLogic<R>): R {
        subLogic.run = run
        return subLogic.call()
    }

    companion object {
        val currentTopLevel: FlowLogic<*>? get() = FlowRun.current.get()?.logic

        @JvmStatic
        fun sleep(duration: Duration, maySkipCheckpoint: Boolean = true) = Thread.sleep(duration.toMillis())
    }
}
