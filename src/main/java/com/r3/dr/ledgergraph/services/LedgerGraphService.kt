/*
 * Keeps an in-memory transaction graph in step with the node's transaction table and answers
 * queries from it. Construction starts one background build. update is the only writer and is
 * synchronized, so the build and the catch-up before each answer never interleave. The first
 * failure stays in failure, and errors reports the graph as inconsistent from then on.
 */
package com.r3.dr.ledgergraph.services

import com.r3.dr.common.services.TransactionReaderService
import com.r3.dr.common.transaction.SignedTransactionDeserializer
import com.r3.dr.common.transaction.TransactionIterator
import com.r3.dr.ledgergraph.exceptions.GraphAlreadyInitializedException
import com.r3.dr.ledgergraph.graph.GraphError
import com.r3.dr.ledgergraph.graph.InconsistentGraphError
import com.r3.dr.ledgergraph.graph.LedgerGraph
import com.r3.dr.ledgergraph.graph.TransactionNode
import com.r3.dr.ledgergraph.graph.TransactionNodeFactory
import com.r3.dr.ledgergraph.graph.UninitializedGraphError
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import net.corda.core.identity.Party
import net.corda.core.node.AppServiceHub
import net.corda.core.node.services.CordaService
import net.corda.core.serialization.SingletonSerializeAsToken
import net.corda.core.utilities.getOrThrow
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Keeps a [LedgerGraph] of the node's transaction table. The graph is built in the background when
 * the node constructs this service; rows recorded later are added before each answer.
 */
@CordaService
class LedgerGraphService(private val appServiceHub: AppServiceHub) : SingletonSerializeAsToken() {

    private val logger: Logger = LogManager.getLogger()
    private val graph = LedgerGraph(appServiceHub.myInfo.legalIdentities)
    private val nodeFactory = TransactionNodeFactory(appServiceHub.identityService)
    private val initializationStarted = AtomicBoolean(false)
    private lateinit var build: CompletableFuture<Unit>
    private var rowsRead = 0L

    /** The first failure to read the table into the graph; the graph is inconsistent from then on. */
    @Volatile
    private var failure: Exception? = null

    /**
     * Every field is declared above this block, so Kotlin has initialized each one before the
     * build thread starts. If a field were declared below it, the thread could find graph unset,
     * or failure's initializer could clear a failure the thread had already recorded.
     */
    init {
        initialize()
    }

    private fun initialize() {
        if (initializationStarted.getAndSet(true)) {
            throw GraphAlreadyInitializedException()
        }
        // The executor gives the task its own daemon thread, which does not keep the JVM alive.
        build = CompletableFuture.supplyAsync({ update() }, Executor { thread(isDaemon = true, name = "LedgerGraphBuild") { it.run() } })
    }

    @Synchronized
    private fun update() {
        try {
            val reader = appServiceHub.cordaService(TransactionReaderService::class.java)
            val rowCount = reader.getCurrentRowCount()
            // Any change in the count, up or down, reads through the iterator again. With 5 rows
            // and rowsRead 0, the rows are read and rowsRead becomes 5; a later call that still
            // sees 5 skips reading.
            if (rowCount != rowsRead) {
                val configuration = appServiceHub.cordaService(ConfigurationService::class.java)
                TransactionIterator(reader, SignedTransactionDeserializer(), configuration.txIteratorPageSize,
                        configuration.txIteratorPoolSize).forEach { graph.addTransaction(nodeFactory.create(it)) }
                rowsRead = rowCount
            }
            // This runs even when there are no new rows, so an anonymous key registered to a
            // well-known party later is mapped at the next call.
            for (anonymousParty in graph.getAnonymousPartiesSnapshot()) {
                appServiceHub.identityService.wellKnownPartyFromAnonymous(anonymousParty)?.let {
                    graph.addAnonymousPartyMapping(setOf(anonymousParty.owningKey), it)
                }
            }
        } catch (e: Exception) {
            logger.error("Could not read the node's transactions into the ledger graph.", e)
            // Only the first failure is kept, and rethrowing fails the build future or the caller
            // as well.
            failure = failure ?: e
            throw e
        }
    }

    fun isInitializationComplete() = build.isDone && !build.isCompletedExceptionally

    fun isGraphInconsistent() = errors.isNotEmpty()

    val errors: List<GraphError>
        get() {
            // A failure of this catch-up is swallowed here but recorded in failure, which the
            // first branch then reports.
            if (build.isDone) runCatching { update() }
            return when {
                failure != null -> listOf(InconsistentGraphError("The ledger graph could not be built: ${failure?.message}"))
                !build.isDone -> listOf(UninitializedGraphError("The ledger graph is still being built."))
                else -> graph.getErrors()
            }
        }

    /** Waits for the graph to be built, then answers from it and from any rows recorded since. */
    fun getCommonTransactionsWithBackchain(party: Party): Set<TransactionNode> {
        // Blocks until the build ends and rethrows its failure.
        build.getOrThrow()
        update()
        return graph.getCommonTransactionsWithBackchain(party)
    }
}
