package com.r3.dr.setrecon

/**
 * Builds a new InvertibleBloomFilter and is open so subclasses can override it.
 */
open class IBFProvider {
    open fun provide(ibfSize: Int, numberOfHashFunctions: Int): InvertibleBloomFilter = InvertibleBloomFilter(ibfSize, numberOfHashFunctions)
}
