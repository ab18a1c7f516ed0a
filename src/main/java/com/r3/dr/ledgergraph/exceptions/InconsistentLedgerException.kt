/*
 * Reports a ledger graph inconsistency, optionally built from a transaction ID missing from the
 * graph.
 */
package com.r3.dr.ledgergraph.exceptions

import net.corda.core.crypto.SecureHash

class InconsistentLedgerException : LedgerGraphException {
    constructor(message: String) : super(message)
    constructor(txId: SecureHash) : this("Transaction ID not found in graph: $txId.")
}
