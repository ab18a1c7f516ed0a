package com.r3.dr.ledgersync.app.persistence

/**
 * The family of schemas for ledger sync.
 */
object ReconciliationStatusSchema
