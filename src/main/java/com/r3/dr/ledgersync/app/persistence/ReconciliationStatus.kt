/*
 * Persists one reconciliation record for each pair of party name and requester flag, keyed through
 * ReconciliationStatusId. Each record holds the run id, times, status and error of the latest run,
 * next to those of the latest successful run. Both status fields are stored as enum names by
 * ReconciliationStatusFlagsConverter, and the successful result is a serialized set of SecureHash
 * values kept as a large object. A reflective toString prints each property on its own line and
 * expands that result into its hashes.
 */
package com.r3.dr.ledgersync.app.persistence

import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.IdClass
import javax.persistence.Lob
import javax.persistence.Table
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.CordaSerializable
import net.corda.core.serialization.deserialize
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

/**
 * JPA matches the IdClass to this entity by property name and type, so partyName and isRequester
 * must be renamed or retyped in both classes together.
 */
@Entity
@Table(name = "CR_RECONCILIATION_STATUS")
@IdClass(ReconciliationStatusId::class)
@CordaSerializable
data class ReconciliationStatus(

        @Id
        @Column(name = "party_name", nullable = false) @NotNull
        val partyName: String = "",

        @Id
        @Column(name = "is_requester", nullable = false)
        val isRequester: Boolean = true,

        @Column(name = "state_machine_id", nullable = false) @NotNull
        val stateMachineRunId: String = "",

        @Column(name = "last_successful_reconciliation_time_started", nullable = true) @Nullable
        val lastSuccessfulReconciliationTimeStarted: Long? = null,


        @Column(name = "last_successful_reconciliation_time_finished", nullable = true) @Nullable
        val lastSuccessfulReconciliationTimeFinished: Long? = null,

        @Column(name = "last_successful_reconciliation_status", nullable = true) @Nullable
        @Convert(converter = ReconciliationStatusFlagsConverter::class)
        val lastSuccessfulReconciliationStatus: ReconciliationStatusFlags? = null,

        @Column(name = "last_successful_reconciliation_result", nullable = true) @Nullable
        @Lob
        val lastSuccessfulReconciliationResult: ByteArray? = byteArrayOf(),

        @Column(name = "last_reconciliation_time_started", nullable = false)
        val lastReconciliationTimeStarted: Long = System.currentTimeMillis(),

        @Column(name = "last_reconciliation_time_finished", nullable = true) @Nullable
        val lastReconciliationTimeFinished: Long? = null,

        @Column(name = "last_reconciliation_status", nullable = false) @NotNull
        @Convert(converter = ReconciliationStatusFlagsConverter::class)
        val lastReconciliationStatus: ReconciliationStatusFlags,

        @Column(name = "last_reconciliation_error", nullable = true) @Nullable
        val lastReconciliationError: String? = ""


) {

    // No-argument constructor for JPA
    private constructor() : this(lastReconciliationStatus = ReconciliationStatusFlags.IN_PROGRESS)

    override fun toString(): String {
        return buildString {
            append("${ReconciliationStatus::class.java.simpleName}(\n")
            // Every declared property is read through reflection, so a newly added constructor
            // field appears in the output without further changes.
            ReconciliationStatus::class.memberProperties.forEachIndexed { index, property ->
                property.isAccessible = true
                val fieldName = property.name
                var fieldValue = property.getter.call(this@ReconciliationStatus)
                // Strings are quoted with their inner quotes escaped, so a"b prints as "a\"b";
                // nulls and other values go through the string template unchanged.
                if (fieldValue is String) {
                    fieldValue = "\"${fieldValue.replace("\"", "\\\"")}\""
                }
                when (fieldName) {
                    ReconciliationStatus::lastSuccessfulReconciliationResult.name -> {
                        append("    $fieldName=[\n")
                        // A null or empty result, including the empty default array, prints only
                        // the two bracket lines.
                        if (lastSuccessfulReconciliationResult?.any() == true) {
                            val hashes = lastSuccessfulReconciliationResult.deserialize<Set<SecureHash>>()
                            // At most 10 hashes are listed, one per line with eight spaces of
                            // indent; with 12 hashes the first 10 appear, followed by "...".
                            append(hashes.joinToString(",\n        ", "        ", "\n", 10, "..."))
                        }
                        append("    ]")
                    }
                    else -> append("    $fieldName=$fieldValue")
                }
                // A comma follows every property except the last one in iteration order, and every
                // property then ends with a newline.
                if (index < ReconciliationStatus::class.memberProperties.size - 1) {
                    append(",")
                }
                append("\n")
            }
            append(")")
        }
    }

}
