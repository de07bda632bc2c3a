/*
 * Converts a stored value from its own unit into five common units.
 */
package com.fenvalix.common

import java.util.concurrent.TimeUnit

interface TimeType {
    val value: Long

    val unit: TimeUnit

    /**
     * TimeUnit truncates, so Minutes(90).hours is 1; overflow saturates at Long limits.
     */
    val days: Long
        get() = unit.toDays(value)

    val hours: Long
        get() = unit.toHours(value)

    val minutes: Long
        get() = unit.toMinutes(value)

    val seconds: Long
        get() = unit.toSeconds(value)

    val millis: Long
        get() = unit.toMillis(value)
}
