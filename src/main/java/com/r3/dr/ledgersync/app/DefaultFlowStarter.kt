/*
 * Adapts the FlowStarter interface to the node's AppServiceHub, handing each flow to the hub and
 * returning its handle.
 */
package com.r3.dr.ledgersync.app

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.ledgersync.app.node.FlowStarter

import net.corda.core.flows.FlowLogic
import net.corda.core.messaging.FlowHandle
import net.corda.core.node.AppServiceHub

class DefaultFlowStarter(private val appServiceHub: AppServiceHub) : FlowStarter {
    @Suspendable
    override fun <T> startFlow(flow: FlowLogic<T>): FlowHandle<T> = appServiceHub.startFlow(flow)
}
