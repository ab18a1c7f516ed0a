/*
 * Builds small ledgers in a LedgerGraph whose own identity is me and checks how transactions link:
 * unresolved predecessors, refused references to outputs that do not exist, anonymous parties
 * mapped to well-known ones, and the backchain shared with a party.
 */
package com.r3.dr.ledgergraph

import com.r3.dr.ledgergraph.exceptions.InconsistentLedgerException
import com.r3.dr.ledgergraph.exceptions.LedgerGraphException
import com.r3.dr.ledgergraph.graph.LedgerGraph
import com.r3.dr.ledgergraph.graph.TransactionNode
import java.security.KeyPairGenerator
import net.corda.core.contracts.StateRef
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.AnonymousParty
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LedgerGraphTest {
    private fun key() = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public
    private fun party(name: String) = Party(CordaX500Name(name, "London", "GB"), key())
    private val me = party("Me")
    private val peer = party("Peer")
    private val other = party("Other")
    private val graph = LedgerGraph(listOf(me))

    /**
     * Ids differ only for n from 0 to 255, because n is cut to one byte.
     */
    private fun hash(n: Int) = SecureHash.sha256(byteArrayOf(n.toByte()))
    /**
     * Each set in outputs lists the participants of one output in index order, so node(1,
     * setOf(me)) has only output 0.
     */
    private fun node(id: Int, vararg outputs: Set<AbstractParty>, inputs: List<StateRef> = emptyList(), references: List<StateRef> = emptyList()) =
            TransactionNode(hash(id), inputs, references, outputParticipants = outputs.map { it.toMutableSet() })
    private fun commonWith(party: Party) = graph.getCommonTransactionsWithBackchain(party).map { it.txId }.toSet()

    @Test
    fun `a transaction waits for its unresolved predecessor, then takes on its participants`() {
        val spender = graph.addTransaction(node(2, setOf(me, peer), inputs = listOf(StateRef(hash(1), 0))))
        assertTrue(graph.hasUnresolvedTransactions)
        assertEquals("Transaction '${hash(2)}' refers to unresolved input transaction '${hash(1)}'.", graph.getErrors().single().errorMessage)
        // While any transaction is unresolved, the graph refuses to report common transactions.
        assertThrows(InconsistentLedgerException::class.java) { graph.getCommonTransactionsWithBackchain(peer) }

        graph.addTransaction(node(1, setOf(me, other)))
        assertFalse(graph.hasUnresolvedTransactions)
        assertTrue(graph.getErrors().isEmpty())
        // Once transaction 1 arrives, the spender's input participants are those of the output it
        // spends, which makes transaction 2 common with other as well.
        assertEquals(setOf(me, other), spender.inputParticipants)
        assertEquals(setOf(hash(1), hash(2)), commonWith(other))
    }

    @Test
    fun `an input or reference to an output that does not exist is refused, also once its transaction arrives`() {
        graph.addTransaction(node(1, setOf(me)))
        // Transaction 1 has only output 0, so an input at index 1 is refused at once.
        assertThrows(LedgerGraphException::class.java) { graph.addTransaction(node(2, setOf(me), inputs = listOf(StateRef(hash(1), 1)))) }
        graph.addTransaction(node(3, setOf(me), references = listOf(StateRef(hash(4), 2))))
        // The reference to output 2 is held until transaction 4 arrives, and is refused then
        // because 4 has only one output.
        assertThrows(LedgerGraphException::class.java) { graph.addTransaction(node(4, setOf(me))) }
    }

    @Test
    fun `an anonymous party's transactions pass to its well-known party once mapped`() {
        val anonymous = AnonymousParty(key())
        val transaction = graph.addTransaction(node(1, setOf(me, anonymous)))
        assertEquals(setOf(anonymous), graph.getAnonymousPartiesSnapshot())
        assertTrue(commonWith(peer).isEmpty())
        // The mapping goes by owning key; afterwards peer takes the anonymous party's place among
        // the participants, and the anonymous party leaves the snapshot.
        graph.addAnonymousPartyMapping(setOf(anonymous.owningKey), peer)
        assertEquals(setOf(hash(1)), commonWith(peer))
        assertEquals(setOf(me, peer), transaction.participants)
        assertTrue(graph.getAnonymousPartiesSnapshot().isEmpty())
    }

    @Test
    fun `the backchain follows both inputs and references`() {
        graph.addTransaction(node(1, setOf(other)))
        graph.addTransaction(node(2, setOf(other)))
        graph.addTransaction(node(3, setOf(me, peer), inputs = listOf(StateRef(hash(2), 0)), references = listOf(StateRef(hash(1), 0))))
        graph.addTransaction(node(4, setOf(me, other)))
        // Transaction 2 enters the backchain through an input and 1 through a reference; 4 is left
        // out because peer is not on it.
        assertEquals(setOf(hash(1), hash(2), hash(3)), commonWith(peer))
    }
}
