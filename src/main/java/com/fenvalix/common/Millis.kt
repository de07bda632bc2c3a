/*
 * Holds a millisecond count; TimeType converts it through TimeUnit.MILLISECONDS.
 */
package com.fenvalix.common

import java.util.concurrent.TimeUnit

@JvmInline
value class Millis(override val value: Long) : TimeType {
    override val unit: TimeUnit
        get() = TimeUnit.MILLISECONDS
}
