/*
 * Declares turning a value of type T into a byte array.
 */
package com.r3.dr.common.serialization

interface Serializer<in T> {

    fun serialize(o: T): ByteArray

}
