/*
 * Pins HashUtil.hash to three fixed 32-digit lowercase hex results. The second begins with a zero,
 * so dropping leading zeros would fail it.
 */
package com.fenvalix.ddc.view;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HashUtilTest {

    @Test
    public void md5IsThirtyTwoLowercaseHexDigitsWithLeadingZeros() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashUtil.hash(""));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", HashUtil.hash("a"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.hash("abc"));
    }
}
