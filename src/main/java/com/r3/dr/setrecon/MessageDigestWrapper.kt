package com.r3.dr.setrecon

import java.security.MessageDigest

/** A class which allows to create salted message digest functions. */
class MessageDigestWrapper(private val salt: Byte) {
    /**
     * Calculates the message digest.
     * @param data data for which the message digest should be calculated.
     * @return message digest as a byte array.
     */
    fun digest(data: ByteArray): ByteArray {
        val algorithm = MessageDigest.getInstance("MD5")
        // The salt byte is hashed before the data, so different salts give different digests of
        // the same data. A new digest instance per call keeps no state between calls.
        algorithm.update(salt)
        return algorithm.digest(data)
    }
}
