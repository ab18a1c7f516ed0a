// Stand-in for the Corda node (see README): not the real Corda. It runs a CorDapp's services and
// flows in this JVM, with one H2 database a node (through Hibernate) and sessions between nodes.
package standin

import java.security.KeyPairGenerator
import java.security.PublicKey
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import javax.persistence.EntityManager
import javax.persistence.EntityManagerFactory
import net.corda.core.flows.FlowException
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StateMachineRunId
import net.corda.core.flows.UntrustworthyData
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.messaging.FlowHandle
import net.corda.core.node.AppServiceHub
import net.corda.core.node.CordappConfig
import net.corda.core.node.CordappContext
import net.corda.core.node.NetworkParameters
import net.corda.core.node.NodeInfo
import net.corda.core.node.services.CordaService
import net.corda.core.node.services.IdentityService
import net.corda.core.node.services.NetworkMapCache
import net.corda.core.schemas.MappedSchema
import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.SingletonSerializeAsToken
import net.corda.core.serialization.serialize
import net.corda.core.transactions.SignedTransaction
import net.corda.core.utilities.sequence
import net.corda.core.serialization.SerializationDefaults
import net.corda.core.serialization.SerializationFactory
import net.corda.node.services.persistence.DBNetworkParametersStorage
import net.corda.node.services.persistence.DBTransactionStorage
import net.corda.node.services.persistence.NodeAttachmentService
import org.hibernate.cfg.Configuration

/** Nodes that know each other: the network map, and where a session to a party is opened. */
class StandInNetwork(val cordappPackage: String = "com.r3.dr",
                     val networkParameters: NetworkParameters = NetworkParameters(10_485_760)) {
    internal val nodes = ConcurrentHashMap<Party, StandInNode>()
    internal val cordapp by lazy { Cordapp.scan(cordappPackage) }

    /** Starts a node with a new identity, an empty database and the CorDapp [config]. */
    fun createNode(organisation: String, config: Map<String, Any> = emptyMap()): StandInNode {
        val party = Party(CordaX500Name(organisation, "London", "GB"), freshKey())
        return StandInNode(this, party, "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1", config)
    }

    fun freshKey(): PublicKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public
}

/** The CorDapp's classes that a node needs: services, schemas and responders. */
internal class Cordapp(val services: List<Class<*>>, val schemas: List<MappedSchema>,
                       val responders: Map<Class<*>, Class<*>>) {
    companion object {
        fun scan(packageName: String): Cordapp {
            val loader = Thread.currentThread().contextClassLoader
            val path = packageName.replace('.', '/')
            val classes = loader.getResources(path).toList().flatMap { url ->
                val names = if (url.protocol == "jar") {
                    (url.openConnection() as java.net.JarURLConnection).jarFile.entries().toList().map { it.name }
                } else {
                    val root = java.io.File(url.toURI()).toPath()
                    java.nio.file.Files.walk(root).use { files -> files.map { "$path/" + root.relativize(it).toString().replace('\\', '/') }.toList() }
                }
                names.filter { it.startsWith(path) && it.endsWith(".class") }
                        .mapNotNull { runCatching { Class.forName(it.removeSuffix(".class").replace('/', '.'), false, loader) }.getOrNull() }
            }
            return Cordapp(
                    classes.filter { it.isAnnotationPresent(CordaService::class.java) },
                    classes.filter { MappedSchema::class.java.isAssignableFrom(it) && it != MappedSchema::class.java }
                            .map { it.getDeclaredConstructor().newInstance() as MappedSchema },
                    classes.mapNotNull { c -> c.getAnnotation(InitiatedBy::class.java)?.let { it.value.java to c } }.toMap())
        }
    }
}

class StandInNode internal constructor(val network: StandInNetwork, val party: Party, private val databaseUrl: String,
                                       val config: Map<String, Any>) : AppServiceHub {
    private val flowThreads = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val runs = ConcurrentHashMap.newKeySet<FlowRun<*>>()
    private val services = LinkedHashMap<Class<*>, Any>()
    private val anonymousIdentities = ConcurrentHashMap<PublicKey, Party>()
    private val database: EntityManagerFactory = Configuration().apply {
        setProperty("hibernate.connection.url", databaseUrl)
        setProperty("hibernate.connection.driver_class", "org.h2.Driver")
        setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
        setProperty("hibernate.hbm2ddl.auto", "update")
        listOf(DBTransactionStorage.DBTransaction::class.java, NodeAttachmentService.DBAttachment::class.java,
                DBNetworkParametersStorage.PersistentNetworkParameters::class.java).forEach { addAnnotatedClass(it) }
        network.cordapp.schemas.flatMap { it.mappedTypes }.forEach { addAnnotatedClass(it) }
    }.buildSessionFactory()

    override val myInfo = NodeInfo(listOf(party))
    override val networkParameters get() = network.networkParameters
    private val networkParametersBytes = network.networkParameters.serialize().bytes
    val networkParametersHash = SecureHash.sha256(networkParametersBytes)

    override val appContext = CordappContext(object : CordappConfig {
        override fun exists(path: String) = config.containsKey(path)
        // getInt, getLong and getString throw NoSuchElementException for a path that is not in the
        // map, unlike Corda's CordappConfig, which throws CordappConfigException.
        override fun getInt(path: String) = config.getValue(path).toString().toInt()
        override fun getLong(path: String) = config.getValue(path).toString().toLong()
        override fun getString(path: String) = config.getValue(path).toString()
    })

    override val networkMapCache = object : NetworkMapCache {
        // Only nodes that are running are found, since stop() removes a node from network.nodes;
        // Corda's network map cache still returns peers that are offline.
        override fun getPeerByLegalName(name: CordaX500Name) = network.nodes.keys.firstOrNull { it.name == name }
    }

    override val identityService = object : IdentityService {
        override fun wellKnownPartyFromAnonymous(party: AbstractParty) =
                network.nodes.keys.firstOrNull { it == party } ?: anonymousIdentities[party.owningKey]
    }

    init {
        network.nodes[party] = this
        withEntityManager {
            merge(DBNetworkParametersStorage.PersistentNetworkParameters(networkParametersHash.toString(), networkParametersBytes))
        }
        network.cordapp.services.forEach { cordaService(it.asSubclass(SingletonSerializeAsToken::class.java)) }
    }

    /** Makes [anonymous] known to this node as [wellKnown]. */
    fun registerAnonymousIdentity(anonymous: AbstractParty, wellKnown: Party) {
        anonymousIdentities[anonymous.owningKey] = wellKnown
    }

    /** Stores transactions in the node's transaction table, as a node does when it records them. */
    fun recordTransactions(vararg transactions: SignedTransaction) = withEntityManager {
        // Only the row in node_transactions is written, with no checks; Corda's recordTransactions
        // also sends the transactions to the vault.
        transactions.forEach { merge(DBTransactionStorage.DBTransaction(it.id.toString(), it.serialize().bytes)) }
    }

    /** Stores an attachment and answers its id. */
    fun importAttachment(content: ByteArray): SecureHash = SecureHash.sha256(content).also {
        withEntityManager { merge(NodeAttachmentService.DBAttachment(it.toString(), content)) }
    }

    @Synchronized
    override fun <T : SingletonSerializeAsToken> cordaService(type: Class<T>): T = type.cast(services.getOrPut(type) {
        require(type.isAnnotationPresent(CordaService::class.java)) { "$type is not a CordaService." }
        type.getConstructor(AppServiceHub::class.java).newInstance(this)
    })

    /**
     * Each call opens and commits its own database transaction, so writes are visible as soon as
     * the block returns and are not undone if the flow later fails; in Corda, withEntityManager
     * joins the flow's current transaction. A killed flow gets a FlowException here instead.
     */
    override fun <T> withEntityManager(block: EntityManager.() -> T): T {
        if (FlowRun.current.get()?.killed == true) throw FlowException("The flow was killed.")
        val entityManager = database.createEntityManager()
        try {
            entityManager.transaction.begin()
            return entityManager.block().also { entityManager.transaction.commit() }
        } finally {
            if (entityManager.transaction.isActive) entityManager.transaction.rollback()
            entityManager.close()
        }
    }

    /**
     * Any FlowLogic is started; Corda's AppServiceHub.startFlow accepts only flows annotated with
     * StartableByService.
     */
    override fun <T> startFlow(flow: FlowLogic<T>): FlowHandle<T> = FlowHandle(FlowRun(this, flow).start())

    internal fun start(run: FlowRun<*>, body: () -> Unit) {
        runs.add(run)
        flowThreads.execute {
            run.thread = Thread.currentThread()
            FlowRun.current.set(run)
            try {
                body()
            } finally {
                FlowRun.current.remove()
                runs.remove(run)
            }
        }
    }

    /** Stops the node as a crash would: its flows are killed and nothing more is written. */
    fun stop() {
        network.nodes.remove(party, this)
        runs.forEach { it.result.cancel(true) }
        flowThreads.shutdownNow()
        database.close()
    }

    /** Stops this node and starts it again on the same database, with the same identity. */
    fun restart(): StandInNode {
        stop()
        return StandInNode(network, party, databaseUrl, config)
    }
}

/** One flow started on a node, with the sessions it holds. */
class FlowRun<T> internal constructor(val node: StandInNode, val logic: FlowLogic<T>) {
    val id = StateMachineRunId(UUID.randomUUID())
    @Volatile internal var killed = false
    @Volatile internal var thread: Thread? = null
    private val sessions = mutableListOf<Session>()

    internal val result = object : CompletableFuture<T>() {
        override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
            killed = true
            thread?.interrupt()
            return super.cancel(mayInterruptIfRunning)
        }
    }

    internal fun start(): CompletableFuture<T> {
        logic.run = this
        node.start(this) {
            val outcome = runCatching { logic.call() }
            // The other side of each session learns that this side has ended, and why.
            val error = outcome.exceptionOrNull() as? FlowException ?: FlowException("The counterparty's flow has ended.")
            synchronized(sessions) { sessions.forEach { it.peer.inbox.put(Ended(error)) } }
            outcome.fold({ value -> result.complete(value) }, { e -> result.completeExceptionally(e) })
        }
        return result
    }

    internal fun initiateFlow(initiator: FlowLogic<*>, party: Party): FlowSession {
        val initiating = generateSequence<Class<*>>(initiator.javaClass) { it.superclass }
                .firstOrNull { it.isAnnotationPresent(InitiatingFlow::class.java) }
                ?: throw IllegalStateException("${initiator.javaClass} is not an @InitiatingFlow.")
        val peerNode = node.network.nodes[party] ?: throw FlowException("No node for '$party' is running.")
        val responder = node.network.cordapp.responders[initiating]
                ?: throw FlowException("No responder is registered for $initiating.")
        val ours = Session(party)
        val theirs = Session(node.party)
        ours.peer = theirs
        theirs.peer = ours
        synchronized(sessions) { sessions += ours }
        // The responder flow starts as soon as the session is created, before any message is sent;
        // Corda initiates the counterparty flow only when the first message goes out.
        val responderRun = FlowRun(peerNode, responder.getConstructor(FlowSession::class.java).newInstance(theirs) as FlowLogic<*>)
        synchronized(responderRun.sessions) { responderRun.sessions += theirs }
        responderRun.start()
        return ours
    }

    private class Ended(val error: FlowException)

    /** One side of a session: messages are serialized copies, put in the other side's inbox. */
    private class Session(override val counterparty: Party) : FlowSession() {
        lateinit var peer: Session
        val inbox = LinkedBlockingQueue<Any>()

        override fun send(payload: Any) = peer.inbox.put(payload.serialize().bytes)

        override fun <R : Any> receive(receiveType: Class<R>): UntrustworthyData<R> {
            val message = inbox.take()
            if (message is Ended) throw message.error
            val payload = SerializationFactory.defaultFactory.deserialize((message as ByteArray).sequence(), Any::class.java, SerializationDefaults.STORAGE_CONTEXT)
            if (!receiveType.kotlin.javaObjectType.isInstance(payload)) {
                throw FlowException("Expected a ${receiveType.name} from $counterparty but received a ${payload.javaClass.name}.")
            }
            return UntrustworthyData(receiveType.kotlin.javaObjectType.cast(payload))
        }
    }

    companion object {
        internal val current = ThreadLocal<FlowRun<*>>()
    }
}
