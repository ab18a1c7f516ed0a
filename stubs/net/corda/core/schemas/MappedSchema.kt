// Stand-in for the Corda node's API (see README): not the real Corda, only what this CorDapp calls.
package net.corda.core.schemas

/** A CorDapp's database schema: the node makes a table for each of [mappedTypes]. */
open class MappedSchema(val schemaFamily: Class<*>, val version: Int, val mappedTypes: Iterable<Class<*>>)
