/*
 * Builds a TransactionNode from a SignedTransaction, copying its id, inputs, references,
 * attachment ids and network parameters hash, and resolving output participants through the
 * identity service; inputParticipants keeps its empty default.
 */
package com.r3.dr.ledgergraph.graph

import net.corda.core.crypto.SecureHash
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.AnonymousParty
import net.corda.core.node.services.IdentityService
import net.corda.core.transactions.SignedTransaction

class TransactionNodeFactory(private val identityService: IdentityService) {

    fun create(signedTransaction: SignedTransaction): TransactionNode {
        return TransactionNode(
                txId = signedTransaction.id,
                inputStateRefs = signedTransaction.inputs,
                referenceStateRefs = signedTransaction.references,
                outputParticipants = getOutputParticipants(signedTransaction, identityService),
                attachmentIds = getAttachmentIds(signedTransaction),
                networkParamId = signedTransaction.networkParametersHash
        )
    }

    private fun getAttachmentIds(signedTransaction: SignedTransaction): Set<SecureHash> {
        // Converting to a set drops any repeated attachment id.
        return signedTransaction.tx.attachments.toSet()
    }

    // Anonymous participants are replaced by their well-known identity where it is known
    private fun getOutputParticipants(signedTransaction: SignedTransaction, identityService: IdentityService): List<MutableSet<AbstractParty>> {
        // Makes one set per output state, in output order, so a list index matches the output
        // index.
        return signedTransaction.coreTransaction.outputStates.map {
            it.participants.map { party ->
                if (party is AnonymousParty)
                    // A null lookup keeps the anonymous party, so a set can mix well-known and
                    // anonymous parties.
                    identityService.wellKnownPartyFromAnonymous(party) ?: party
                else
                    party
            }.toMutableSet()
        }
    }
}
