// Stand-in for the Corda node's API (see README): not the real Corda, only what this CorDapp calls.
package net.corda.core.transactions

import java.security.SecureRandom
import net.corda.core.contracts.ContractState
import net.corda.core.contracts.StateRef
import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.serialize

/** The content of a transaction; its id is the hash of that content and a random salt. */
class WireTransaction(val inputs: List<StateRef> = emptyList(),
                      val references: List<StateRef> = emptyList(),
                      val outputStates: List<ContractState> = emptyList(),
                      val attachments: List<SecureHash> = emptyList(),
                      val networkParametersHash: SecureHash? = null) {
    private val privacySalt = ByteArray(32).also { SecureRandom().nextBytes(it) }

    val id: SecureHash = SecureHash.sha256(
            listOf(inputs, references, outputStates, attachments, networkParametersHash, privacySalt).serialize().bytes)
}

/** No signatures: the stand-in node records what it is given. */
class SignedTransaction(val tx: WireTransaction) {
    val id get() = tx.id
    val inputs get() = tx.inputs
    val references get() = tx.references
    val networkParametersHash get() = tx.networkParametersHash
    val coreTransaction get() = tx
}
