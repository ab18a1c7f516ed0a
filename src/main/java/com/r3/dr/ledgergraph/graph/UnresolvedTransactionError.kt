/*
 * Serializable GraphError that keeps both transaction ids as fields and embeds them in its fixed
 * message.
 */
package com.r3.dr.ledgergraph.graph

import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.CordaSerializable

@CordaSerializable
open class UnresolvedTransactionError(val referringTxId: SecureHash,
                                      val unresolvedTxId: SecureHash
) : GraphError("Transaction '${referringTxId}' refers to unresolved input transaction '${unresolvedTxId}'.")
