/*
 * Models a transaction as a graph node holding the state refs it spends or references, per-output
 * participants and attachment ids, and derives its parties and predecessor transaction ids.
 */
package com.r3.dr.ledgergraph.graph

import net.corda.core.contracts.StateRef
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party
import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class TransactionNode(val txId:SecureHash,
                           val inputStateRefs: List<StateRef> = emptyList(),
                           val referenceStateRefs: List<StateRef> = emptyList(),
                           val inputParticipants: MutableSet<AbstractParty> = linkedSetOf(),
                           val outputParticipants: List<MutableSet<AbstractParty>> = emptyList(),
                           val attachmentIds: Set<SecureHash> = setOf(),
                           val networkParamId: SecureHash? = null ) {
    /**
     * Keeps only Party instances, so anonymous parties drop out; a party found in both inputs and
     * outputs appears once.
     */
    val participants: Set<Party>
        get() = inputParticipants.filterIsInstance<Party>().toSet().plus(outputParticipants.flatten().filterIsInstance<Party>().toSet())

    /**
     * Inputs from one transaction collapse: refs A:0 and A:1 give {A}.
     */
    val inputTxIds: Set<SecureHash>
        get() = inputStateRefs.map { it.txhash }.toSet()
}
