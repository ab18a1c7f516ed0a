package com.r3.dr.ledgersync.app.exceptions

/**
 * Exception to signify that the limit of filter flow requests was exceeded.
 */
class MaxFilterFlowRequestsExceeded(message: String) : LedgerSyncException(message)
