/*
 * Holds a count of days; TimeType converts it through TimeUnit.DAYS.
 */
package com.fenvalix.common

import java.util.concurrent.TimeUnit

@JvmInline
value class Days(override val value: Long) : TimeType {

    override val unit: TimeUnit
        get() = TimeUnit.DAYS

}
