/*
 * Serializable base for graph errors, whose toString returns only the stored message text.
 */
package com.r3.dr.ledgergraph.graph

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
abstract class GraphError(val errorMessage: String) {
    override fun toString(): String {
        return this.errorMessage
    }
}
