/*
 * Holds a shared name prefix for collaborative recovery database objects.
 */
package com.r3.dr.common.persistence

const val COLLABORATIVE_RECOVERY_DATABASE_PREFIX = "CR_"
