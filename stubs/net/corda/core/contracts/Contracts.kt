// Stand-in for the Corda node's API (see README): not the real Corda, only what this CorDapp calls.
package net.corda.core.contracts

import net.corda.core.crypto.SecureHash
import net.corda.core.identity.AbstractParty

/** Points at output [index] of transaction [txhash]. */
data class StateRef(val txhash: SecureHash, val index: Int)

interface ContractState {
    val participants: List<AbstractParty>
}
