/*
 * Registers version 1 of the ledger sync schema family, mapping the ReconciliationStatus entity
 * into the node's database.
 */
package com.r3.dr.ledgersync.app.persistence

import net.corda.core.schemas.MappedSchema
import net.corda.core.serialization.CordaSerializable

@CordaSerializable
class ReconciliationStatusSchemaV1 : MappedSchema(schemaFamily = ReconciliationStatusSchema.javaClass, version = 1, mappedTypes = listOf(ReconciliationStatus::class.java))
