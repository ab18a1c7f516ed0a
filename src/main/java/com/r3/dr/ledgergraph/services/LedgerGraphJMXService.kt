package com.r3.dr.ledgergraph.services

import com.r3.dr.common.jmx.JMXServiceCompanionObjectInterface
import com.r3.dr.ledgergraph.jmx.LedgerGraphStatistics
import net.corda.core.node.AppServiceHub
import net.corda.core.node.services.CordaService
import net.corda.core.serialization.SingletonSerializeAsToken
import java.lang.management.ManagementFactory
import javax.management.InstanceNotFoundException
import javax.management.ObjectName

@CordaService
class LedgerGraphJMXService(private val appServiceHub: AppServiceHub) : SingletonSerializeAsToken() {
    companion object : JMXServiceCompanionObjectInterface {
        // Set the name of the created bean
        override val MBEAN_NAME : String = "com.r3.dr.ledgergraph:name=LedgerGraphStatistics"
    }

    init {
        val mbs = ManagementFactory.getPlatformMBeanServer()
        // The name must take the "domain:key=value" form, or ObjectName throws
        // MalformedObjectNameException.
        val name = ObjectName(MBEAN_NAME)

        // The platform server is shared across the JVM. Registering only after the lookup fails
        // avoids InstanceAlreadyExistsException when this service is built again.
        try {
            // Verify that the MBean is not already registered
            mbs.getMBeanInfo(name)
        } catch (ex: InstanceNotFoundException) {
            // If the bean has not been registered with the
            // mbean server, this register the bean.
            mbs.registerMBean(LedgerGraphStatistics(appServiceHub), name)
        }
    }
}
