/*
 * Exposes reconciliation statistics over JMX. When the node builds this service, it registers a
 * ReconciliationStatistics bean under a fixed name on the platform MBean server, unless a bean is
 * already registered under that name.
 */
package com.r3.dr.ledgersync.app.services

import com.r3.dr.common.jmx.JMXServiceCompanionObjectInterface
import com.r3.dr.ledgersync.app.jmx.ReconciliationStatistics
import java.lang.management.ManagementFactory
import javax.management.InstanceNotFoundException
import javax.management.ObjectName
import net.corda.core.node.AppServiceHub
import net.corda.core.node.services.CordaService
import net.corda.core.serialization.SingletonSerializeAsToken

@CordaService
class JMXService(private val appServiceHub: AppServiceHub) : SingletonSerializeAsToken() {

    companion object : JMXServiceCompanionObjectInterface {
        override val MBEAN_NAME: String = "com.r3.dr.ledgersync:name=ReconciliationStatistics"
    }


    init {
        val mbeanServer = ManagementFactory.getPlatformMBeanServer()
        val name = ObjectName(MBEAN_NAME)
        // Register the statistics bean only once per platform MBean server
        try {
            // getMBeanInfo throws InstanceNotFoundException when the name is free, so a second
            // construction in the same JVM keeps the first bean rather than failing on a duplicate
            // registration.
            mbeanServer.getMBeanInfo(name)
        } catch (ex: InstanceNotFoundException) {
            mbeanServer.registerMBean(ReconciliationStatistics(appServiceHub), name)
        }
    }
}
