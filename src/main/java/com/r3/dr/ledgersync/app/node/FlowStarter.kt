/*
 * Starts a flow and returns its FlowHandle; it is marked suspendable so it can be called from a
 * fiber.
 */
package com.r3.dr.ledgersync.app.node

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.flows.FlowLogic
import net.corda.core.messaging.FlowHandle

interface FlowStarter {
    @Suspendable
    fun <T> startFlow(flow: FlowLogic<T>): FlowHandle<T>
}
