/*
 * Holds a count of seconds; TimeType converts it through TimeUnit.SECONDS.
 */
package com.fenvalix.common

import java.util.concurrent.TimeUnit

@JvmInline
value class Seconds(override val value: Long) : TimeType {
    override val unit: TimeUnit
        get() = TimeUnit.SECONDS
}
