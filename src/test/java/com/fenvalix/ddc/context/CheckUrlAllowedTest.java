/*
 * Checks Settings.checkUrlAllowed. It matches blocked and allowed entries as case-insensitive
 * substrings of the address and blocks bare IPv4 hosts. With no-video on, it also blocks YouTube
 * and Google video search. Each test starts from fresh settings, so the built-in blocked list
 * applies until a test replaces it.
 */
package com.fenvalix.ddc.context;

import android.preference.PreferenceManager;

import com.fenvalix.ddc.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Settings.checkUrlAllowed, the rule the accessibility service applies to other browsers' addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUrlAllowedTest {

    private Settings settings;

    @Before
    public void setUp() {
        settings = TestApp.fresh().getSettings();
    }

    @Test
    public void blockedListMatchesAnyCaseAndIpAddressesAreBlocked() {
        // The default blocked list already holds these sites; a bare host without scheme is
        // matched as well as a full URL in any letter case.
        assertFalse(settings.checkUrlAllowed("m.facebook.com/home"));
        assertFalse(settings.checkUrlAllowed("https://WWW.Instagram.COM/x"));
        assertTrue(settings.checkUrlAllowed("https://example.org/"));

        // Setting the list replaces the defaults: facebook.com is allowed afterwards, and the
        // trailing blank lines add no entry that matches everything.
        settings.setDetoxBrowserBlockedUrls("Reddit\n\n");
        assertFalse(settings.checkUrlAllowed("old.reddit.com/r/all"));
        assertTrue(settings.checkUrlAllowed("facebook.com"));

        // An IPv4 address as the host is blocked with or without a scheme.
        assertFalse(settings.checkUrlAllowed("192.168.1.1"));
        assertFalse(settings.checkUrlAllowed("http://10.0.0.1/admin"));
        assertFalse(settings.checkUrlAllowed("https://8.8.8.8"));
        // Digits that only appear in the path do not count as an IP host.
        assertTrue(settings.checkUrlAllowed("example.org/1.2.3.4"));
    }

    @Test
    public void allowedListLetsOnlyItsEntriesThroughAndNotAfterAHash() {
        // Entries are matched case-insensitively and anywhere in the host, so "wiki" lets
        // de.WIKI.test through.
        settings.setDetoxBrowserAllowedUrls("Example.org\n\nwiki\n");
        assertTrue(settings.checkUrlAllowed("https://example.org/a"));
        assertTrue(settings.checkUrlAllowed("de.WIKI.test"));
        assertFalse(settings.checkUrlAllowed("https://other.net/"));
        // Text after '#' is not searched, so an allowed name in the fragment does not let another
        // host through.
        assertFalse(settings.checkUrlAllowed("https://other.net/#example.org"));
        // The blocked list comes first.
        assertFalse(settings.checkUrlAllowed("facebook.com/wiki"));

        // A list holding only whitespace counts as no allowed list, so everything not blocked
        // passes again.
        settings.setDetoxBrowserAllowedUrls(" \n");
        assertTrue(settings.checkUrlAllowed("https://other.net/"));
    }

    @Test
    public void noVideoBlocksYoutubeAndGoogleVideoSearch() {
        assertTrue(settings.checkUrlAllowed("m.youtube.com/watch?v=1"));
        // The flag is written straight into the default preferences; the next call sees it without
        // going through a setter.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(Settings.KEY_NO_VIDEO, true).commit();
        assertFalse(settings.checkUrlAllowed("m.youtube.com/watch?v=1"));
        // Google search is blocked only with the tbm=vid video tab parameter; plain search stays
        // allowed.
        assertFalse(settings.checkUrlAllowed("https://www.google.com/search?q=cats&tbm=vid"));
        assertTrue(settings.checkUrlAllowed("https://www.google.com/search?q=cats"));
    }
}
