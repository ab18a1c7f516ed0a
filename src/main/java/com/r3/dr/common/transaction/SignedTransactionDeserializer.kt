/*
 * Turns stored bytes back into a SignedTransaction using Corda's default serialization factory,
 * which reads them under the storage serialization context.
 */
package com.r3.dr.common.transaction

import com.r3.dr.common.serialization.Deserializer
import net.corda.core.serialization.SerializationDefaults
import net.corda.core.serialization.SerializationFactory
import net.corda.core.transactions.SignedTransaction
import net.corda.core.utilities.sequence

/**
 * Deserialize bytes to [SignedTransaction].
 */
class SignedTransactionDeserializer: Deserializer<SignedTransaction> {

    override fun deserialize(bytes: ByteArray): SignedTransaction {
        val context = SerializationDefaults.STORAGE_CONTEXT
        val serializationFactory = SerializationFactory.defaultFactory
        // Empty input fails here with an IllegalArgumentException, so the factory never receives
        // it.
        require (bytes.isNotEmpty()) { "Empty bytes" }
        return serializationFactory.deserialize(bytes.sequence(), SignedTransaction::class.java, context)
    }
}
