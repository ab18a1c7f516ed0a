/*
 * Composite key of party name and requester flag, mirroring the two @Id properties of
 * ReconciliationStatus.
 */
package com.r3.dr.ledgersync.app.persistence

import java.io.Serializable
import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class ReconciliationStatusId(
        val partyName: String,
        val isRequester: Boolean
) : Serializable {

    // No-argument constructor for JPA
    private constructor() : this("", true)
}
