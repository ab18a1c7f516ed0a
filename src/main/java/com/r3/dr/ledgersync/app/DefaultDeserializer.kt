/*
 * Turns stored bytes back into a set of transaction hashes using Corda's default serialization
 * factory and storage context, the same context DefaultSerializer writes with.
 */
package com.r3.dr.ledgersync.app

import com.r3.dr.common.serialization.Deserializer

import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.SerializationDefaults
import net.corda.core.serialization.SerializationFactory
import net.corda.core.utilities.sequence

class DefaultDeserializer : Deserializer<Set<SecureHash>> {
    override fun deserialize(bytes: ByteArray): Set<SecureHash> {
        val context = SerializationDefaults.STORAGE_CONTEXT
        val serializationFactory = SerializationFactory.defaultFactory
        // Empty input fails here with IllegalArgumentException before the factory is called.
        require(bytes.isNotEmpty()) { "Empty bytes" }
        @Suppress("UNCHECKED_CAST")
        return serializationFactory.deserialize(bytes.sequence(), Set::class.java, context) as Set<SecureHash>
    }
}
