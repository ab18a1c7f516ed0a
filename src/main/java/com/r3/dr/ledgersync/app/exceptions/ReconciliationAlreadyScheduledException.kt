package com.r3.dr.ledgersync.app.exceptions

import net.corda.core.identity.Party

/**
 * Exception to signify a reconciliation with [party] has already been scheduled.
 */
class ReconciliationAlreadyScheduledException(override val message: String,
                                              val party: Party) : LedgerSyncException(message)
