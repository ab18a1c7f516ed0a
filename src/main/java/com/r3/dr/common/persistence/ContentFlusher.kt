package com.r3.dr.common.persistence

import co.paralleluniverse.fibers.Suspendable

/**
 * Implementation of this provides logic for flushing to the database.
 */
interface ContentFlusher {

    /**
     * Suspendable so implementations may suspend the calling Quasar fiber.
     */
    @Suspendable
    fun flush()

}
