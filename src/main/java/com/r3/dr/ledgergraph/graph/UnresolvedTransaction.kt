/*
 * Maps each successor transaction id to its unresolved state refs, in insertion order.
 */
package com.r3.dr.ledgergraph.graph

import net.corda.core.crypto.SecureHash

data class UnresolvedTransaction(val txId:SecureHash, val successorAndItsStateRefs : MutableMap<SecureHash, MutableSet<UnresolvedStateRef>> = linkedMapOf() )
