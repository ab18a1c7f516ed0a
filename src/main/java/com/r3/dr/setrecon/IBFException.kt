/*
 * Signals that an invertible Bloom filter could not be fully decoded.
 */
package com.r3.dr.setrecon

class IBFException(message: String) : Exception(message)
