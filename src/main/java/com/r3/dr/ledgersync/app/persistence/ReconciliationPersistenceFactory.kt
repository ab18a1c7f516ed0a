/*
 * Builds a ReconciliationPersister bound to the given ServiceHub.
 */
package com.r3.dr.ledgersync.app.persistence

import net.corda.core.node.ServiceHub

interface ReconciliationPersistenceFactory {
    fun createPersister(serviceHub: ServiceHub): ReconciliationPersister
}
