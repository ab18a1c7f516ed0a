package com.r3.dr.common.util

import java.time.Duration
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Requester that limits requests.
 * To be more specific, it tracks items of type {@link T} and allows a maximum of {@link maxEvents} number
 * of actions per {@link timeWindow} duration. Actions of type {@link T} are tracked using the {@link equals}
 * and {@link hashCode} methods. If these are not implemented then they are tracked using a reference equality, hence
 * similar actions will be counted as different in this case.
 */
open class RequestLimiter<T>(val maxEvents: Long, val timeWindow: Duration) {

    init {
        require(maxEvents > 0) { "numEvents must be greater than zero." }
        require(timeWindow > Duration.ZERO) { "timeWindow must be greater than zero." }
    }

    /**
     * Returns true if the item has exceeded the allowed number of events in the given time window and otherwise false.
     */
    fun isExceedingLimit(item: T): Boolean {
        lock.withLock {
            // The first call for an item records its start time with count one and is never over
            // the limit.
            val state = items.putIfAbsent(item, State(getCurrentTimeInMillis(), 1))
            if (state == null) {
                return false
            } else {
                val previousTime = state.time
                val timeNow = getCurrentTimeInMillis()
                // Windows are fixed, not sliding: each starts at its first event and resets only
                // once a full window has elapsed.
                if (timeNow - previousTime < timeWindow.toMillis()) {
                    state.count += 1
                    // With maxEvents 3, the fourth call within one window returns true, and later
                    // calls stay true until the window passes.
                    if (state.count > maxEvents) {
                        return true
                    }
                } else {
                    // Time window has passed, start counting again.
                    items[item] = State(getCurrentTimeInMillis(), 1)
                }
            }
            return false
        }
    }

    // Overridable source of the current time.
    internal open fun getCurrentTimeInMillis(): Long = System.currentTimeMillis()

    /**
     * Entries are never removed, so one stays per distinct item; access goes through lock.
     */
    private val items = mutableMapOf<T, State>()
    private val lock = ReentrantLock()

    private data class State(var time: Long, var count: Int)
}
