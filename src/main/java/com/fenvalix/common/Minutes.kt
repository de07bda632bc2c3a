/*
 * Holds a count of minutes; TimeType converts it through TimeUnit.MINUTES.
 */
package com.fenvalix.common

import java.util.concurrent.TimeUnit

@JvmInline
value class Minutes(override val value: Long) : TimeType {
    override val unit: TimeUnit
        get() = TimeUnit.MINUTES
}
