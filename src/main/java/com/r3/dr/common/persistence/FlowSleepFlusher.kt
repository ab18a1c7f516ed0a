/*
 * Flushes by making the current flow sleep for one millisecond.
 */
package com.r3.dr.common.persistence

import co.paralleluniverse.fibers.Suspendable

import java.time.Duration

import net.corda.core.flows.FlowLogic

class FlowSleepFlusher : ContentFlusher {

    @Suspendable
    override fun flush() {
        // currentTopLevel is null outside a flow, so the sleep is skipped there.
        if (FlowLogic.currentTopLevel != null) {
            FlowLogic.sleep(Duration.ofMillis(1))
        }
    }

}
