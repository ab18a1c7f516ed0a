/*
 * Maps status flags to and from their enum names for JPA columns, passing null through unchanged
 * in both directions.
 */
package com.r3.dr.ledgersync.app.persistence

import javax.persistence.AttributeConverter
import org.jetbrains.annotations.Nullable

/**
 * Converter from [ReconciliationStatusFlags] object to [String] when storing to a JPA Database
 */
class ReconciliationStatusFlagsConverter : AttributeConverter<ReconciliationStatusFlags, String> {

    override fun convertToEntityAttribute(@Nullable dbData: String?): ReconciliationStatusFlags? {
        return if (dbData != null)
            // A stored string that matches no enum constant makes valueOf throw
            // IllegalArgumentException.
            ReconciliationStatusFlags.valueOf(dbData)
        else null
    }

    override fun convertToDatabaseColumn(@Nullable attribute: ReconciliationStatusFlags?): String? {
        return attribute?.toString()
    }
}
