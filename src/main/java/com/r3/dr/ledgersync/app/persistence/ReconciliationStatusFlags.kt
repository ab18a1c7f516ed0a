package com.r3.dr.ledgersync.app.persistence

import net.corda.core.serialization.CordaSerializable

/**
 * State statuses used by the [ReconciliationStatus] object
 */
@CordaSerializable
enum class ReconciliationStatusFlags {
    /**
     * When there are still differences to be received
     */
    IN_PROGRESS,

    /**
     * When reconciliation has completed but differences have been found
     */
    DIFFERENCES_FOUND,

    /**
     * When reconciliation has completed and no differences have been found
     */
    DIFFERENCES_NOT_FOUND,

    /**
     * When an error occurs while reconciliation was taking place.
     */
    FAILED,

    /**
     * When the reconciliation was stopped.
     */
    STOPPED
}
