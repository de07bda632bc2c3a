/*
 * Checks how per-app time limits are stored per app list. A limit read from a list that has none
 * of its own falls back to the last limit set for that package in any list, and a list's own value
 * takes priority once set.
 */
package com.fenvalix.ddc.context;

import com.fenvalix.ddc.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * How Settings stores the per-app limits of the app lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListStorageTest {

    private Settings settings;

    @Before
    public void setUp() {
        settings = TestApp.fresh().getSettings();
    }

    @Test
    public void aListsOwnLimitWinsOverTheLastOneSetForAnyList() {
        // -1 is the value for a package with no limit stored in any list.
        assertEquals(-1, settings.getWhitelistTimeLimit("whitelist_work", "com.a"));
        settings.setWhitelistTimeLimit("whitelist_work", "com.a", 30);
        assertEquals(30, settings.getWhitelistTimeLimit("whitelist_work", "com.a"));
        // The family list has no entry of its own for com.a, so it returns the 30 just set for the
        // work list.
        assertEquals(30, settings.getWhitelistTimeLimit("whitelist_family", "com.a"));
        settings.setWhitelistTimeLimit("whitelist_family", "com.a", 0);
        // 0 is a real stored limit, distinct from -1, and it does not change the work list's own
        // 30.
        assertEquals(0, settings.getWhitelistTimeLimit("whitelist_family", "com.a"));
        assertEquals(30, settings.getWhitelistTimeLimit("whitelist_work", "com.a"));
        // Limits are kept per package: com.b still has none.
        assertEquals(-1, settings.getWhitelistTimeLimit("whitelist_work", "com.b"));
    }
}
