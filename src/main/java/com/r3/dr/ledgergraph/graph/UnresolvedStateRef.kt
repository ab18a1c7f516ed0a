/*
 * Pairs a state ref with a flag marking whether it is only a reference.
 */
package com.r3.dr.ledgergraph.graph

import net.corda.core.contracts.StateRef

data class UnresolvedStateRef(val isReferenceOnly: Boolean, val stateRef: StateRef)
