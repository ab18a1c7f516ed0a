package com.r3.dr.ledgergraph.exceptions

import net.corda.core.flows.FlowException

/**
 * Base class of the ledger graph exceptions.
 */
open class LedgerGraphException(message: String, cause: Throwable? = null) : FlowException(message, cause)
