/*
 * Reads DR configuration values from the CorDapp's config on every property access, with no
 * caching. Each getter follows the same pattern. If the key is absent, a default from the
 * companion object is returned. Otherwise the value is read and range-checked, and an out-of-range
 * value throws IllegalArgumentException rather than falling back to the default. Integer settings
 * use getInt, while duration settings are read as strings, converted with toDuration, and rejected
 * only when negative.
 */
package com.r3.dr.ledgersync.app.services

import com.r3.dr.common.services.AbstractConfigurationService
import java.time.Duration
import net.corda.core.node.AppServiceHub
import net.corda.core.node.services.CordaService

/**
 * Provides access to DR-specific configuration values.
 */
@CordaService
class ConfigurationService(appServiceHub: AppServiceHub) : AbstractConfigurationService(appServiceHub) {
    /**
     * Each setting has a config key name and most have a default; the IBF filter and parallel
     * request settings also have an upper bound used in the range checks below.
     */
    companion object {
        internal const val MAX_NUMBER_OF_IBF_FILTER_FLOWS_PROPERTY = "maxNumberOfIbfFilterFlows"
        internal const val MAX_NUMBER_OF_IBF_FILTER_FLOWS = 15
        internal const val DEFAULT_NUMBER_OF_IBF_FILTER_FLOWS = 5

        internal const val MAX_NUMBER_OF_PARALLEL_RECONCILIATION_REQUESTS_PROPERTY = "maxNumberOfParallelReconciliationRequests"
        internal const val MAX_NUMBER_OF_PARALLEL_RECONCILIATION_REQUESTS = 10
        internal const val DEFAULT_NUMBER_OF_PARALLEL_RECONCILIATION_REQUESTS = 3

        internal const val MAX_RECONCILIATION_RETRY_ATTEMPT_TIMEOUT_PROPERTY = "maxReconciliationRetryAttemptTimeout"
        internal const val DEFAULT_RECONCILIATION_RETRY_ATTEMPT_TIMEOUT = "PT1H"

        internal const val TIME_WINDOW_FOR_RECONCILIATION_REQUESTS_LIMIT_PROPERTY = "timeWindowForReconciliationRequestLimit"
        internal const val TIME_WINDOW_FOR_RECONCILIATION_REQUESTS_LIMIT = "PT1H"

        internal const val MAX_NUMBER_OF_REQUESTS_PER_TIME_WINDOW_PROPERTY = "maxAllowedReconciliationRequestsPerTimeWindow"
        internal const val DEFAULT_NUMBER_OF_REQUESTS_PER_TIME_WINDOW = 1000
    }

    /**
     * Specifies the maximum number of IBF filter attempts (between 1 and [MAX_NUMBER_OF_IBF_FILTER_FLOWS]).
     */
    val maxNumberOfFilterAttempts: Int
        get() {
            val property = MAX_NUMBER_OF_IBF_FILTER_FLOWS_PROPERTY

            // A missing key gives 5, but a key that is present is never replaced by the default,
            // even when its value is invalid.
            return if (!appServiceHub.appContext.config.exists(property)) {
                DEFAULT_NUMBER_OF_IBF_FILTER_FLOWS
            } else {
                val value = appServiceHub.appContext.config.getInt(property)

                // The range is inclusive, so 1 and 15 are accepted while 0 or 16 throws.
                if (value !in (1..MAX_NUMBER_OF_IBF_FILTER_FLOWS)) {
                    throw IllegalArgumentException("Parameter $property of type ${Int::class} has an invalid value of $value.")
                }

                value
            }
        }

    /**
     * Specifies the maximum number of concurrent reconciliation processes at a single point in time.
     */
    val maxNumberOfParallelReconciliationRequests: Int
        get() {
            val property = MAX_NUMBER_OF_PARALLEL_RECONCILIATION_REQUESTS_PROPERTY

            return if (!appServiceHub.appContext.config.exists(property)) {
                DEFAULT_NUMBER_OF_PARALLEL_RECONCILIATION_REQUESTS
            } else {
                val value = appServiceHub.appContext.config.getInt(property)

                // Only configured values are checked against 1..10; the default of 3 is returned
                // without this check.
                if (value !in (1..MAX_NUMBER_OF_PARALLEL_RECONCILIATION_REQUESTS)) {
                    throw IllegalArgumentException("Parameter $property of type ${Int::class} has an invalid value of $value.")
                }

                value
            }
        }

    /**
     * The configuration parameter is given as an ISO-8601 duration, see [Duration.parse].
     *
     * Defines the maximum amount of time that we'll allow for the reconciliation retry attempt to succeed.
     */
    val reconciliationRetryAttemptTimeout: Duration
        get() {
            val property = MAX_RECONCILIATION_RETRY_ATTEMPT_TIMEOUT_PROPERTY

            return if (!appServiceHub.appContext.config.exists(property)) {
                Duration.parse(DEFAULT_RECONCILIATION_RETRY_ATTEMPT_TIMEOUT)
            } else {
                // The configured string goes through the toDuration extension, whereas the default
                // is parsed directly with Duration.parse.
                val value = appServiceHub.appContext.config.getString(property).toDuration()

                // Only negative durations are rejected, so a zero duration such as PT0S passes.
                if (value < Duration.ZERO) {
                    throw IllegalArgumentException("Parameter $property of type ${Duration::class} has an invalid value of $value.")
                }

                value
            }
        }

    /**
     * Specifies the maximum number of reconciliation requests that will be handled over
     * the [reconciliationRequestLimitTimePeriod] time period.
     */
    val maximumNumberOfAllowedRequestsPerTimeWindow: Int
        get() {
            val property = MAX_NUMBER_OF_REQUESTS_PER_TIME_WINDOW_PROPERTY

            // A missing key gives 1000 requests per window.
            return if (!appServiceHub.appContext.config.exists(property)) {
                DEFAULT_NUMBER_OF_REQUESTS_PER_TIME_WINDOW
            } else {
                val value = appServiceHub.appContext.config.getInt(property)

                // An Int cannot exceed Integer.MAX_VALUE, so in effect only values below 1 fail
                // here, such as 0 or -5.
                if (value !in (1..Integer.MAX_VALUE)) {
                    throw IllegalArgumentException("Parameter $property of type ${Int::class} has an invalid value of $value.")
                }

                value
            }
        }

    /**
     * Specifies amount of time that the reconciliation request limit [maximumNumberOfAllowedRequestsPerTimeWindow]
     * applies for.
     */
    val reconciliationRequestLimitTimePeriod: Duration
        get() {
            val property = TIME_WINDOW_FOR_RECONCILIATION_REQUESTS_LIMIT_PROPERTY

            return if (!appServiceHub.appContext.config.exists(property)) {
                // The default PT1H parses to one hour, the same as the default retry timeout.
                Duration.parse(TIME_WINDOW_FOR_RECONCILIATION_REQUESTS_LIMIT)
            } else {
                val value = appServiceHub.appContext.config.getString(property).toDuration()

                if (value < Duration.ZERO) {
                    throw IllegalArgumentException("Parameter $property of type ${Duration::class} has an invalid value of $value.")
                }

                value
            }
        }
}
