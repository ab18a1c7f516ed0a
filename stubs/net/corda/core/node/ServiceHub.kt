// Stand-in for the Corda node's API (see README): not the real Corda, only what this CorDapp calls.
package net.corda.core.node

import javax.persistence.EntityManager
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.Party
import net.corda.core.messaging.FlowHandle
import net.corda.core.node.services.IdentityService
import net.corda.core.node.services.NetworkMapCache
import net.corda.core.serialization.SingletonSerializeAsToken

data class NodeInfo(val legalIdentities: List<Party>)

data class NetworkParameters(val maxMessageSize: Int)

/** The CorDapp's configuration, as the node was given it. */
interface CordappConfig {
    fun exists(path: String): Boolean
    fun getInt(path: String): Int
    fun getLong(path: String): Long
    fun getString(path: String): String
}

class CordappContext(val config: CordappConfig)

interface ServiceHub {
    val myInfo: NodeInfo
    val networkMapCache: NetworkMapCache
    val identityService: IdentityService
    val networkParameters: NetworkParameters

    fun <T : SingletonSerializeAsToken> cordaService(type: Class<T>): T

    /** Runs [block] in a database transaction of its own, committed when it returns. */
    fun <T> withEntityManager(block: EntityManager.() -> T): T
}

interface AppServiceHub : ServiceHub {
    val appContext: CordappContext

    fun <T> startFlow(flow: FlowLogic<T>): FlowHandle<T>
}
