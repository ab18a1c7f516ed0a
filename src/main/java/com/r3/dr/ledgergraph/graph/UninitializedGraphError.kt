/*
 * Serializable, subclassable GraphError that passes a caller-supplied message straight through.
 */
package com.r3.dr.ledgergraph.graph

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
open class UninitializedGraphError(errorMessage: String) : GraphError(errorMessage)
