package com.fenvalix.ddc.context;

import com.fenvalix.ddc.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * How Settings stores the app lists: their packages, names and per-app limits.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListStorageTest {

    private Settings settings;

    @Before
    public void setUp() {
        settings = TestApp.fresh().getSettings();
    }

    @Test
    public void eachListKeepsItsOwnPackages() {
        Set<String> work = new HashSet<>(Arrays.asList("com.a", "com.b"));
        settings.saveAppList(work, "whitelist_work");
        settings.setCurrentWhitelist("whitelist_family");
        settings.saveAppList(new HashSet<>(Arrays.asList("com.c")));
        assertEquals(work, settings.getAppList("whitelist_work"));
        assertEquals(new HashSet<>(Arrays.asList("com.c")), settings.getAppList("whitelist_family"));
        assertFalse(settings.getAppList(Settings.KEY_WHITELIST_DEFAULT).contains("com.a"));
        settings.saveAppList(new HashSet<>(), "whitelist_work");
        assertFalse(settings.getAppList("whitelist_work").contains("com.a"));
    }

    @Test
    public void namesComeFromTheArraysUntilRenamed() {
        assertEquals("Work", settings.getWhitelistName("whitelist_work"));
        assertNull(settings.getWhitelistName("unknown"));
        settings.setWhitelistName("whitelist_work", "Office");
        settings.setCurrentWhitelist("whitelist_work");
        assertEquals("Office", settings.getCurrentWhitelistName());
        assertArrayEquals(new String[]{"None", "Office", null}, settings.getWhitelistEntries(new CharSequence[]{"whitelist_disabled", "whitelist_work", "unknown"}));
    }

    @Test
    public void aListsOwnLimitWinsOverTheLastOneSetForAnyList() {
        assertEquals(-1, settings.getWhitelistTimeLimit("whitelist_work", "com.a"));
        settings.setWhitelistTimeLimit("whitelist_work", "com.a", 30);
        assertEquals(30, settings.getWhitelistTimeLimit("whitelist_work", "com.a"));
        assertEquals(30, settings.getWhitelistTimeLimit("whitelist_family", "com.a"));
        settings.setWhitelistTimeLimit("whitelist_family", "com.a", 0);
        assertEquals(0, settings.getWhitelistTimeLimit("whitelist_family", "com.a"));
        assertEquals(30, settings.getWhitelistTimeLimit("whitelist_work", "com.a"));
        assertEquals(-1, settings.getWhitelistTimeLimit("whitelist_work", "com.b"));
    }
}
