/*
 * Reads a status's stored last successful reconciliation result back into a set of hashes,
 * returning an empty set when it is null or empty.
 */
package com.r3.dr.ledgersync.app.extensions

import com.r3.dr.ledgersync.app.DefaultDeserializer
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatus
import net.corda.core.crypto.SecureHash

fun ReconciliationStatus.deserializeAndGetReconciliationResult(): Set<SecureHash> {
    val reconciliationResult = this.lastSuccessfulReconciliationResult
    return if (reconciliationResult == null || reconciliationResult.isEmpty()) emptySet() else DefaultDeserializer().deserialize(reconciliationResult)
}
