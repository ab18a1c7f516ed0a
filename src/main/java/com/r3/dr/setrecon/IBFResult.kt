package com.r3.dr.setrecon

import java.math.BigInteger

import net.corda.core.crypto.SecureHash

/**
 * The result of IBF decode(...) call.
 *
 * @property missingAtResponder contains a set of elements that are missing at the responder node.
 * @property missingAtInitiator contains a set of elements that are missing at the initiator node.
 */
data class IBFResult(val missingAtResponder: Set<BigInteger>, val missingAtInitiator: Set<BigInteger>) {
    /**
     * Each value's bytes are left-padded to exactly 32 bytes before wrapping as SHA256. A value
     * whose bytes are empty or longer than 32 makes construction throw.
     */
    val missingAtResponderHashes: Set<SecureHash> = missingAtResponder.map { (SecureHash.SHA256(pad32(it.toUnpaddedByteArray()))) }.toSet()
    val missingAtInitiatorHashes: Set<SecureHash> = missingAtInitiator.map { (SecureHash.SHA256(pad32(it.toUnpaddedByteArray()))) }.toSet()

    // Pads the byte array to be 32 bytes long:
    private fun pad32(data: ByteArray): ByteArray {
        // For example, 30 bytes get 2 leading zero bytes, and 32 bytes are returned unchanged.
        if (data.size !in 1..32) {
            throw IllegalArgumentException("Invalid byte array!")
        }
        if (data.size == 32) {
            return data
        }
        val list: MutableList<Byte> = mutableListOf()
        for (i in 0 until 32 - data.size) {
            list.add(0)
        }
        list.addAll(data.asList())
        return list.toByteArray()
    }

}
