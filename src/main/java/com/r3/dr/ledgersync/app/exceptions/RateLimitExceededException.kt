package com.r3.dr.ledgersync.app.exceptions

/**
 * Exception to signify a reconciliation rate limit was exceeded.
 */
class RateLimitExceededException(message: String) : LedgerSyncException(message)
