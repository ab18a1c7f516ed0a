/*
 * Open, serializable GraphError subclass that passes its message unchanged to the base class.
 */
package com.r3.dr.ledgergraph.graph

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
open class InconsistentGraphError(errorMessage: String) : GraphError(errorMessage)
