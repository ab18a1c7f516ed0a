/*
 * Declares turning a byte array into a value of type T.
 */
package com.r3.dr.common.serialization

interface Deserializer<out T> {

    fun deserialize(bytes: ByteArray): T

}
