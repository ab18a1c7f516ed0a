/*
 * Gives Corda services a shared way to read typed values from the node's app configuration. A
 * missing key returns the supplied default, which skips the validator, or else throws
 * ConfigurationException. A present key is read as Int, Long or Duration and must pass the
 * validator.
 */
package com.r3.dr.common.services

import java.time.Duration

import net.corda.core.node.AppServiceHub
import net.corda.core.serialization.SingletonSerializeAsToken

open class AbstractConfigurationService (protected val appServiceHub: AppServiceHub) : SingletonSerializeAsToken() {

    protected inline fun <reified T:Any> getPropertyValueOrThrowException(
            property: String,
            defaultValue: T? = null,
            validator: (T) -> Boolean = { true }
    ) : T {
        if (!appServiceHub.appContext.config.exists(property)) {
            if (defaultValue != null ) {
               return defaultValue
            } else {
                throw ConfigurationException("Undefined $property.")
            }
        }

        val value = when(T::class) {
            Int::class      ->  appServiceHub.appContext.config.getInt(property)
            Long::class     ->  appServiceHub.appContext.config.getLong(property)
            Duration::class ->  appServiceHub.appContext.config.getString(property).toDuration()
            else ->  throw ConfigurationException("Unsupported property type ${T::class}")
        } as T

        require(validator(value)) {
            "Parameter $property of type ${T::class} has an invalid value of $value."
        }
        return value
    }

    protected fun String.toDuration(): Duration {
        // Spaces are dropped and letters upper-cased before the ISO-8601 time prefix is added, so
        // "10 s" parses as PT10S, ten seconds.
        return Duration.parse("PT" + this.toUpperCase().replace(" ", ""))
    }

}
