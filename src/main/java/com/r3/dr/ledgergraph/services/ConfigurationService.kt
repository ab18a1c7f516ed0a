/*
 * Supplies the page size and pool size for reading transactions from the vault. Each getter calls
 * the shared lookup from AbstractConfigurationService with a property key, a default and a range
 * predicate. Nothing is cached, so every read repeats the lookup.
 */
package com.r3.dr.ledgergraph.services

import com.r3.dr.common.services.AbstractConfigurationService
import net.corda.core.node.AppServiceHub
import net.corda.core.node.services.CordaService

/**
 * ConfigurationService provides access to ledger-graph-specific configuration
 */
@CordaService
class ConfigurationService(appServiceHub: AppServiceHub) : AbstractConfigurationService(appServiceHub) {

    /**
     * Returns page size used to query vault for transactions.
     */
    val txIteratorPageSize: Int
        get() {
            // The predicate accepts 10 through 10,000,000 inclusive, so a configured 5 fails it;
            // the default passed is 100.
            return getPropertyValueOrThrowException(TX_ITERATOR_PAGE_SIZE_PROPERTY, DEFAULT_TX_ITERATOR_PAGE_SIZE) {
                it in MIN_TX_ITERATOR_PAGE_SIZE..MAX_TX_ITERATOR_PAGE_SIZE
            }
        }

    /**
     * Returns pool size used to query vault for transactions.
     */
    val txIteratorPoolSize: Int
        get() {
            // The predicate accepts 5 through 1,000 inclusive, so a configured 2,000 fails it; the
            // default passed is 10.
            return getPropertyValueOrThrowException(TX_ITERATOR_POOL_SIZE_PROPERTY, DEFAULT_TX_ITERATOR_POOL_SIZE) {
                it in MIN_TX_ITERATOR_POOL_SIZE..MAX_TX_ITERATOR_POOL_SIZE
            }
        }


    companion object {
        const val DEFAULT_TX_ITERATOR_PAGE_SIZE = 100
        const val DEFAULT_TX_ITERATOR_POOL_SIZE = 10

        const val MIN_TX_ITERATOR_PAGE_SIZE = 10
        const val MIN_TX_ITERATOR_POOL_SIZE = 5

        const val MAX_TX_ITERATOR_PAGE_SIZE = 10_000_000
        const val MAX_TX_ITERATOR_POOL_SIZE = 1_000

        /**
         * Configuration keys looked up by the two getters.
         */
        const val TX_ITERATOR_PAGE_SIZE_PROPERTY = "transactionReaderPageSize"
        const val TX_ITERATOR_POOL_SIZE_PROPERTY = "transactionReaderPoolSize"
    }
}
