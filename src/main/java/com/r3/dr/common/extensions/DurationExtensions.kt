/*
 * Renders a duration's size as a readable string by splitting its nanoseconds into hours, minutes,
 * seconds, milliseconds and leftover nanoseconds.
 */
package com.r3.dr.common.extensions

import java.time.Duration

fun Duration.formatAsStr(): String {
    // The sign is dropped, so a negative duration formats the same as a positive one.
    var nanos = this.abs().toNanos()
    val MILLISECOND_FACTOR = 1_000 * 1_000
    val SECOND_FACTOR = 1_000 * MILLISECOND_FACTOR
    val MINUTE_FACTOR: Long = 60L * SECOND_FACTOR
    val HOUR_FACTOR = 60 * MINUTE_FACTOR

    val hr = nanos / HOUR_FACTOR
    nanos -= hr * (HOUR_FACTOR)
    val min = nanos / (MINUTE_FACTOR)
    nanos -= min * (MINUTE_FACTOR)
    val sec = nanos / (SECOND_FACTOR)
    nanos -= sec * (SECOND_FACTOR)
    val ms = nanos / (MILLISECOND_FACTOR)
    nanos -= ms * (MILLISECOND_FACTOR)
    var addNext = false


    val sb = StringBuilder()

    // Once one unit is printed, addNext forces every smaller unit out too, so 2 s and 5 ns gives
    // "2 s, 0 ms, 5 ns", while leading zero units are left out.
    if (hr > 0 || addNext) {
        addNext = true
        sb.append("$hr hrs")
        sb.append(", ")
    }
    if (min > 0 || addNext) {
        addNext = true
        sb.append("$min min")
        sb.append(", ")
    }
    if (sec > 0 || addNext) {
        addNext = true
        sb.append("$sec s")
        sb.append(", ")
    }
    if (ms > 0 || addNext) {
        addNext = true
        sb.append("$ms ms")
        sb.append(", ")
    }
    // Nanoseconds are always appended, so a zero duration reads "0 ns".
    sb.append("$nanos ns")

    return sb.toString()

}
