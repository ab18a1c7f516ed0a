package com.r3.dr.ledgergraph.graph

import com.r3.dr.ledgergraph.exceptions.InconsistentLedgerException
import com.r3.dr.ledgergraph.exceptions.LedgerGraphException
import java.security.PublicKey
import java.util.Stack
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import net.corda.core.contracts.StateRef
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.AnonymousParty
import net.corda.core.identity.Party
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * The LedgerGraph tracks the flow of [TransactionNode]s and the parties involved in them.
 * [hasUnresolvedTransactions] and [errors] must be checked after any sequence of [addTransaction] calls.
 */
class LedgerGraph(val ownerIds: List<Party>) {

    private val logger: Logger = LogManager.getLogger()
    private val graphLock = ReentrantLock()
    private val allTxes: MutableMap<SecureHash, TransactionNode> = mutableMapOf()
    private val unresolvedTxes: MutableMap<SecureHash, UnresolvedTransaction> = mutableMapOf()
    private val txesByParty: MutableMap<AbstractParty, MutableSet<SecureHash>> = mutableMapOf()
    private val anonymousPartiesByKey: MutableMap<PublicKey, AnonymousParty> = mutableMapOf()

    /** Returns true if there are any unresolved transactions. */
    val hasUnresolvedTransactions
        get() = graphLock.withLock { unresolvedTxes.isNotEmpty() }

    /**
     * The count is read under the lock, so it never reflects a half-applied addTransaction.
     */
    val transactionCount
        get() = graphLock.withLock { allTxes.size }

    /**
     * The keys are copied so that callers can iterate without holding the lock.
     */
    val transactionIds
        get() = graphLock.withLock {  allTxes.keys.toSet() }

    /** Returns the newly added [TransactionNode], or the existing [TransactionNode] with the same tx id. */
    fun addTransaction(newTransactionNode: TransactionNode): TransactionNode {
        // The lock is reentrant, which this block relies on because hasTransactionNode and
        // getTransactionNode take it again. Each return inside the block leaves addTransaction
        // directly, and withLock still releases the lock.
        return graphLock.withLock {
            // Node already exists. Just return it.
            if (hasTransactionNode(newTransactionNode.txId)) {
                return getTransactionNode(newTransactionNode.txId)
            }
            // The node is stored before its state refs are processed. This way every successor
            // recorded in unresolvedTxes is already in allTxes when it is looked up later.
            allTxes[newTransactionNode.txId] = newTransactionNode
            // New transaction may have input states whose parents are known.
            processNodeInputStates(newTransactionNode)
            // New transaction may have reference states whose parents are known.
            processNodeReferenceStates(newTransactionNode)
            // Register the participants of the new transaction's output states in `txesByParty`.
            processNodeOutputStates(newTransactionNode)
            // An unknown transaction is now known, so consume any entries in unresolvedTxes with its hash
            processUnresolvedNodeStateRefs(newTransactionNode)

            return newTransactionNode
        }
    }

    /**
     * Registers that the node with [unresolvedTxId] is missing and that it is
     * needed by the node with [referringTxId] to satisfy a usage of [inputStateRef],
     * either as an input state or, if it is flagged as reference only, as a reference state.
     */
    private fun createOrUpdateUnresolvedTransaction(unresolvedTxId: SecureHash, referringTxId: SecureHash,
                                                    inputStateRef: UnresolvedStateRef) {
        // There is one entry per missing tx id, whatever the number of transactions waiting on it.
        val unresolvedTx = unresolvedTxes.getOrPut(unresolvedTxId) { UnresolvedTransaction(unresolvedTxId) }
        // Each successor keeps a set, so the same state ref recorded twice is stored once.
        unresolvedTx.successorAndItsStateRefs.getOrPut(referringTxId) { mutableSetOf() }.add(inputStateRef)
    }

    /**
     * Returns the set of [AnonymousParty]s that this class has encountered.
     * New parties might be added to this set if [addTransaction] is
     * called, so it may be useful to take snapshots of this set.
     */
    fun getAnonymousPartiesSnapshot(): Set<AnonymousParty> = graphLock.withLock { anonymousPartiesByKey.values.toSet() }

    /** Returns the transactions shared between [party] and this node's owners, together with their backchain. */
    fun getCommonTransactionsWithBackchain(party: Party): Set<TransactionNode> = graphLock.withLock {
        // Early exit, there are no transactions registered for the party.
        if (!txesByParty.containsKey(party)) return emptySet()
        // This is non-null because of the containsKey check above, made under the same lock.
        val theirTxes = txesByParty[party]!!
        // Owners without any registered transaction are skipped. Ids shared by several owners
        // collapse in the intersection below.
        val myTxes = ownerIds.filter { txesByParty.containsKey(it) }.flatMap { txesByParty[it]!! }
        val intersectingTxes = theirTxes.intersect(myTxes).toList()
        // The party is on the graph but there are no common transactions with it.
        if (intersectingTxes.isEmpty()) {
            // Nothing stops here: an empty intersection gives an empty backchain.
            logger.debug("There are no transactions where this node and '$party' are participants.")
        }
        // Every id in txesByParty has a node in allTxes, so this cannot be null.
        val txes: List<TransactionNode> = intersectingTxes.map { allTxes[it]!! }
        // Any missing transaction on the backchain makes this throw InconsistentLedgerException.
        // Check that there are no unresolved transactions before calling.
        return getBackchain(txes.toSet())
    }

    /** Returns a list of all the currently known [GraphError]s. */
    fun getErrors(): List<GraphError> {
        return graphLock.withLock {
            val errors = mutableListOf<GraphError>()
            for (unresolvedTx in unresolvedTxes.values) {
                // There is a transaction missing from the system that is needed by another to resolve its usage of its output states.
                for (txId in unresolvedTx.successorAndItsStateRefs.keys) {
                    // One error is produced per pair of missing tx and waiting successor. For
                    // example, a missing tx needed by two transactions gives two errors.
                    errors += UnresolvedTransactionError(txId, unresolvedTx.txId)
                }
            }
            return errors
        }
    }

    fun getTransactionNode(txId: SecureHash): TransactionNode {
        // Only the lookup holds the lock. The exception is thrown after the lock is released.
        val txNode = graphLock.withLock {  allTxes[txId] }
        return txNode ?: throw NoSuchElementException("No such TransactionNode with txId '$txId'.")
    }

    fun hasTransactionNode(txId: SecureHash): Boolean {
        return graphLock.withLock { allTxes.containsKey(txId) }
    }

    /** For any input states this transaction consumes, update the predecessor node with participants. */
    private fun processNodeInputStates(node: TransactionNode) {
        for (inputStateRef in node.inputStateRefs) {
            val predecessorTxId = inputStateRef.txhash
            // Check if we know about the parent transaction
            if (hasTransactionNode(predecessorTxId)) {
                val predecessorTxNode = getTransactionNode(predecessorTxId)
                // Predecessor node exists, add its output state participants as inputs to this node
                updateInputParticipants(predecessorTxNode, node, inputStateRef)
            } else {
                // Predecessor node is not known. Register it as missing and that it is needed by this node.
                // If it was already registered, then a new entry for it will be added to the `successorAndItsStateRefs` map.
                createOrUpdateUnresolvedTransaction(predecessorTxId, node.txId, UnresolvedStateRef(false, inputStateRef))
            }
        }
    }

    /** For any output states this transaction generates, register the transaction for each of the output participants. */
    private fun processNodeOutputStates(node: TransactionNode) {
        updateTxesByParty(node.outputParticipants.flatten(), node.txId)
    }

    /** For any reference states this transaction uses, register the predecessor transaction as missing if it is not known. */
    private fun processNodeReferenceStates(node: TransactionNode) {
        // Reference states never add participants. A known predecessor only has the output index checked.
        for (referenceStateRef in node.referenceStateRefs) {
            val predecessorTxId = referenceStateRef.txhash
            // Check if we know about the parent transaction
            if (hasTransactionNode(predecessorTxId)) {
                enforceStateIndexValidity(getTransactionNode(predecessorTxId), node, referenceStateRef.index)
            } else {
                // Predecessor node is not known. Register it as missing and that it is needed by this node.
                // If it was already registered, then a new entry for it will be added to the `successorAndItsStateRefs` map.
                createOrUpdateUnresolvedTransaction(predecessorTxId, node.txId, UnresolvedStateRef(true, referenceStateRef))
            }
        }
    }

    /**
     *  Resolves any transactions that were waiting on [node] for their input and/or reference states. This method
     *  removes the entry for [node] from [unresolvedTxes].
     */
    private fun processUnresolvedNodeStateRefs(node: TransactionNode) {
        // New transaction is a missing input and/or reference tx of a previous transaction.
        // We have to iterate over references too, as the graph might have errors. i.e. some
        // input/reference state index may point to a state that is not part of the predecessor.
        // This step is needed to detect any errors with these new references.
        val transaction = unresolvedTxes.remove(node.txId)
        if (transaction != null) {
            for ((successorTxId, successorStateRefs) in transaction.successorAndItsStateRefs) {
                // This cannot throw, because a successor is added to allTxes before its missing
                // predecessor is recorded.
                val successorTx = getTransactionNode(successorTxId)
                // Loop over all the state references (output state indexes) for this transaction.
                for (unresolvedStateRef in successorStateRefs) {
                    // Input usages pass the predecessor's output participants on to the successor.
                    // Reference-only usages only check that the output index exists.
                    if (!unresolvedStateRef.isReferenceOnly) {
                        updateInputParticipants(node, successorTx, unresolvedStateRef.stateRef)
                    } else {
                        enforceStateIndexValidity(node, successorTx, unresolvedStateRef.stateRef.index)
                    }
                }
            }
        }
    }

    /**
     * When a new transaction is added to the graph, the resolved identities are immediately
     * available. However, anonymous keys cannot be immediately resolved, because they require
     * an identity lookup for the anonymous key, which might not be locally available.
     * This method updates the graph with key -> identity mappings.
     * Example:
     * - Transaction A has a state relevant to anonymous keys K1 and K2.
     * - On the graph, there is a mapping of K1 -> P1, so new transactions involving P1 will correctly be
     *   added to A's list of transactions, but transactions involving K2 will be missed. That is, until the
     *   mapping for K2 -> P2 becomes available.
     */
    fun addAnonymousPartyMapping(anonymousKeys: Set<PublicKey>, party: Party) {
        graphLock.withLock {
            for (anonymousKey in anonymousKeys) {
                // Get the anonymous party for that key.
                val anonParty = anonymousPartiesByKey.remove(anonymousKey)
                if (anonParty != null) {
                    // Then, remove all tx ids relevant to this anonymous party, and re-assign them to the real party.
                    val txIds = txesByParty.remove(anonParty) ?: continue
                    if (txesByParty.containsKey(party)) {
                        txesByParty[party]!!.addAll(txIds)
                    } else {
                        txesByParty[party] = txIds
                    }

                    // Update all the relevant transactions, replacing the anonymous party id with the real one.
                    for (txId in txIds) {
                        // Every id in txesByParty belongs to a node in allTxes, because ids are
                        // only registered for nodes already stored there.
                        val txNode = allTxes[txId]!!
                        // The anonymous party is replaced only where it actually appears, in the
                        // input participants and in each output state's participants.
                        if (txNode.inputParticipants.remove(anonParty)) {
                            txNode.inputParticipants.add(party)
                        }
                        for (participants in txNode.outputParticipants) {
                            if (participants.remove(anonParty)) {
                                participants.add(party)
                            }
                        }
                    }
                }
            }
        }
    }

    /** Adds the participants of the output state of [left] at the index of [outputStateRef] to the input participants of [right]. */
    private fun updateInputParticipants(left: TransactionNode, right: TransactionNode, outputStateRef: StateRef) {
        // The index is checked first, so that a negative or too large index throws
        // LedgerGraphException instead of IndexOutOfBoundsException.
        enforceStateIndexValidity(left, right, outputStateRef.index)
        // Loop through the output participants of the output state and add them to the input participants of the right transaction.
        val leftOutputStateParticipants = left.outputParticipants[outputStateRef.index]
        for (participant in leftOutputStateParticipants) {
            // The consuming transaction is also registered for each participant of the consumed
            // state. This links the party to the transaction that spent its state.
            right.inputParticipants.add(participant)
            updateTxesByParty(participant, right.txId)
        }
    }

    /**
     * Throws an exception if the [outputStateIndex] refers to an non-existing state index in [left].
     * @param left the transaction that produced [outputStateIndex].
     * @param right the transaction that applied [outputStateIndex] either as an input or reference state.
     * @param outputStateIndex the index of the state in [left] that is being enforced.
     */
    private fun enforceStateIndexValidity(left: TransactionNode, right: TransactionNode,
                                          outputStateIndex: Int) {
        // Enforce that the input/reference state index exists in the predecessor transaction.
        if (outputStateIndex < 0 || outputStateIndex >= left.outputParticipants.size) {
            logger.error("Transaction ${right.txId} refers to non-existent output state '$outputStateIndex' on " +
                         "transaction ${left.txId}. Transaction ${left.txId} has ${left.outputParticipants.size} output states.")
            // TODO: Consider skipping this transaction instead of throwing an exception and halting the classification.
            throw LedgerGraphException("Reference to an output state that does not exist: " +
                                    "$outputStateIndex on ${left.txId} by ${right.txId}")
        }
    }

    private fun updateTxesByParty(party: AbstractParty, txId: SecureHash) {
        // Parties are keyed by owning key, so a later anonymous party with the same key replaces
        // the earlier entry.
        txesByParty.getOrPut(party){ mutableSetOf() }.add(txId)
        // Register anonymous parties and make them searchable by their public key.
        if (party is AnonymousParty) {
            anonymousPartiesByKey[party.owningKey] = party
        }
    }

    private fun updateTxesByParty(parties: Collection<AbstractParty>, txId: SecureHash) {
        for (party in parties) {
            updateTxesByParty(party, txId)
        }
    }

    /** Adds the transaction identified by [txId] to the [VisitableNode] map using [allTxes] as a source.
     * Throws an [InconsistentLedgerException] if the map does not contain a transaction with the specified [txId]. */
    private fun addTxToVisitableMap(map: MutableMap<SecureHash, VisitableNode<TransactionNode>>, txId: SecureHash) {
        // This throws when the traversal reaches a predecessor that was never added to the graph.
        if (!allTxes.containsKey(txId)) {
            // Should never happen
            throw InconsistentLedgerException(txId)
        }
        // If it was already added to the map then do nothing
        if (!map.containsKey(txId)) {
            map[txId] = VisitableNode(allTxes[txId]!!)
        }
    }

    /** Returns all the transactions that from the beginning of time up to and including [txes].
     * It traverses the graph through the input and reference states of the transactions. */
    private fun getBackchain(txes: Set<TransactionNode>): Set<TransactionNode> {
        val results = linkedSetOf<TransactionNode>()
        val visitableNodes = mutableMapOf<SecureHash, VisitableNode<TransactionNode>>()
        for (txNode in txes) {
            addTxToVisitableMap(visitableNodes, txNode.txId)
            // The visited map is shared across all starting transactions, so each transaction is
            // traversed at most once. Later searches skip nodes an earlier one already returned,
            // but the union in results is still complete.
            results.addAll(search(visitableNodes[txNode.txId]!!, visitableNodes))
        }
        return results
    }

    /** Performs a depth-first graph traversal following the transaction's input and reference states.
     * @return All transactions visited.  */
    private fun search(tx: VisitableNode<TransactionNode>,
                       visitableNodes: MutableMap<SecureHash, VisitableNode<TransactionNode>>): Set<TransactionNode> {
        val results = linkedSetOf<TransactionNode>()
        val stack = Stack<VisitableNode<TransactionNode>>()
        stack.push(tx)
        while (stack.isNotEmpty()) {
            val curTx = stack.pop()
            // A transaction can be pushed more than once, for example when it is reached through
            // both an input and a reference state. The visited flag makes sure it is expanded only
            // once.
            if (curTx.visited) continue
            results += curTx.node
            curTx.visited = true
            // Any input or reference transactions are on the backchain.
            for (stateRef in curTx.node.inputStateRefs + curTx.node.referenceStateRefs) {
                // Input and reference predecessors are both part of the backchain.
                addTxToVisitableMap(visitableNodes, stateRef.txhash)
                stack.push(visitableNodes[stateRef.txhash]!!)
            }
        }
        return results
    }

    /** A node that can be marked as visited, to be used in dfs algorithms. */
    private data class VisitableNode<T>(val node: T) {
        var visited = false
    }
}
