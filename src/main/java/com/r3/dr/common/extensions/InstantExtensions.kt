/*
 * Measures the time from an instant to now, either raw or formatted as text.
 */
package com.r3.dr.common.extensions

import java.time.Duration
import java.time.Instant

fun Instant.tilNow(): Duration = Duration.between(this, Instant.now())

fun Instant.tilNowAsStr(): String = tilNow().formatAsStr()
