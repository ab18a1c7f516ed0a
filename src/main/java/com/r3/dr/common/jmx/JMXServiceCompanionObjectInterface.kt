/*
 * Declares an interface whose implementers expose an MBean name string.
 */
package com.r3.dr.common.jmx

interface JMXServiceCompanionObjectInterface {

    val MBEAN_NAME: String

}
