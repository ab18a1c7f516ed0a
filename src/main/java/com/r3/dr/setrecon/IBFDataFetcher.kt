/*
 * Supplies an invertible Bloom filter of the requested size; calls may suspend.
 */
package com.r3.dr.setrecon

import co.paralleluniverse.fibers.Suspendable

interface IBFDataFetcher {
    @Suspendable
    fun fetch(ibfSize: Int, numberOfHashFunctions: Int): InvertibleBloomFilter
}
