/*
 * Encodes a set of transaction hashes to bytes with Corda serialization in the storage context,
 * the same context DefaultDeserializer reads with.
 */
package com.r3.dr.ledgersync.app

import com.r3.dr.common.serialization.Serializer

import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.SerializationDefaults
import net.corda.core.serialization.serialize

class DefaultSerializer : Serializer<Set<SecureHash>> {
    override fun serialize(transactionIds: Set<SecureHash>): ByteArray {
        return transactionIds.serialize(context = SerializationDefaults.STORAGE_CONTEXT).bytes
    }
}
