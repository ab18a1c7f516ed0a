/*
 * Implements Sleeper for code running inside a flow, pausing with FlowLogic.sleep and always
 * returning null.
 */
package com.r3.dr.ledgersync.app

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.common.util.Sleeper

import java.time.Duration

import net.corda.core.flows.FlowLogic
import net.corda.core.serialization.CordaSerializable

@CordaSerializable
class RetrySleeper : Sleeper {
    @Suspendable
    override fun sleep(duration: Duration): Nothing? {
        // Passing false means the checkpoint is not skipped, so the flow is checkpointed before it
        // sleeps.
        FlowLogic.sleep(duration, false)
        return null
    }
}
