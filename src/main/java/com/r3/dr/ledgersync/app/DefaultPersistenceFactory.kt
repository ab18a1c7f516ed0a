/*
 * Builds one ReconciliationPersister per ServiceHub call, pairing a repository for that hub with
 * the serializer of transaction-id sets given at construction.
 */
package com.r3.dr.ledgersync.app

import com.r3.dr.common.serialization.Serializer
import com.r3.dr.ledgersync.app.persistence.ReconciliationPersistenceFactory
import com.r3.dr.ledgersync.app.persistence.ReconciliationPersister
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusRepository

import net.corda.core.crypto.SecureHash
import net.corda.core.node.ServiceHub

class DefaultPersistenceFactory(private val serializer: Serializer<Set<SecureHash>>) :
    ReconciliationPersistenceFactory {
    override fun createPersister(serviceHub: ServiceHub): ReconciliationPersister {
        // Each call makes a new repository, while the single serializer is shared by every
        // persister created.
        return ReconciliationPersister(ReconciliationStatusRepository(serviceHub), serializer)
    }
}
