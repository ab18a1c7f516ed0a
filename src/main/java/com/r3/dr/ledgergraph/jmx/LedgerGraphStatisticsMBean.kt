/*
 * Defines the three read-only attributes a JMX client can read for the ledger graph, with
 * constants holding their attribute names.
 */
package com.r3.dr.ledgergraph.jmx

/**
 * Ledger Graph jmx service public interface.
 *
 */
interface LedgerGraphStatisticsMBean {

    val ledgerGraphIsInitialized: Boolean
    val ledgerGraphIsSelfConsistent: Boolean
    val ledgerGraphErrors: Array<String>

    /**
     * The JMX attribute names derived from the properties' getters.
     */
    companion object {
        const val LEDGER_GRAPH_IS_INITIALIZED = "LedgerGraphIsInitialized"
        const val LEDGER_GRAPH_IS_SELF_CONSISTENT = "LedgerGraphIsSelfConsistent"
        const val LEDGER_GRAPH_ERRORS = "LedgerGraphErrors"
    }
}
