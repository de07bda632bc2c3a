/*
 * Checks unit conversions: toward coarser units they truncate toward zero, so -90 minutes gives -1
 * hour, and toward finer units they clamp at Long's limits.
 */
package com.fenvalix.common

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeTypeTest {

    @Test
    fun coarserUnitsTruncateTowardZeroAndFinerOnesSaturate() {
        assertEquals(48L, Days(2).hours)
        assertEquals(3L, Hours(90).days)
        assertEquals(-1L, Minutes(-90).hours)
        assertEquals(1L, Millis(1500).seconds)
        assertEquals(-1L, Millis(-1999).seconds)
        assertEquals(Long.MAX_VALUE, Seconds(Long.MAX_VALUE).millis)
        assertEquals(Long.MIN_VALUE, Days(Long.MIN_VALUE / 2).minutes)
    }
}
