package com.r3.dr.ledgersync.app.exceptions

/**
 * Exception to signify an object of [size] bytes exceeded the [maxSize] allowed.
 */
class MaxMessageSizeExceededException(val size: Int, val maxSize: Int) : LedgerSyncException("Message of size $size bytes exceeded the maxMessageSize network parameter of $maxSize bytes.")
