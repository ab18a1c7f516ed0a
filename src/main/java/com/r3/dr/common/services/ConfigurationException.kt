/*
 * Signals a configuration key that is absent with no default, or has an unsupported type.
 */
package com.r3.dr.common.services

class ConfigurationException(msg: String): Exception(msg)
