package com.r3.dr.ledgersync.app.exceptions

import net.corda.core.flows.FlowException

/**
 * Base class for all Ledger Synchronisation exceptions.
 */
open class LedgerSyncException(message: String?) : FlowException(message)
