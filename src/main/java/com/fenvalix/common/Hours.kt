/*
 * Holds a count of hours; TimeType converts it through TimeUnit.HOURS.
 */
package com.fenvalix.common

import java.util.concurrent.TimeUnit

@JvmInline
value class Hours(override val value: Long) : TimeType {
    override val unit: TimeUnit
        get() = TimeUnit.HOURS
}
