/*
 * Robolectric tests of the detox browser: reaching it from the lock view's tile through
 * LauncherActivity, and what the address bar does with hosts, searches and blocked sites. The link
 * filter is checked by calling the WebViewClient directly. The tests also cover the toolbar menu
 * that edits the blocked and allowed lists and the home page, and the limits on that menu during a
 * running challenge. Pages are never fetched; results are read from ShadowWebView's last loaded
 * URL or the data it was asked to show.
 */
package com.fenvalix.ddc.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.view.LockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The detox browser: opened from the lock screen's tile, its address bar, its menu, and its
 * blocked / allowed decision. No page is fetched: Robolectric's WebView only records what it is asked to load.
 */
@RunWith(RobolectricTestRunner.class)
public class DetoxBrowserTest {

    /**
     * Taken from Robolectric's application when the test instance is built; used as the context
     * for the lock view and for reading strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Settings settings;

    @Before
    public void setUp() {
        settings = TestApp.fresh().getSettings();
    }

    @Test
    public void lockScreenTileOpensTheBrowserWhoseAddressBarLoadsSearchesOrShowsTheNotice() {
        settings.setAllowDetoxBrowser(true);
        settings.setDetoxBrowserJavascript(false);
        LockView lock = new LockView(app);
        lock.initWhitelist(app, "whitelist_test", new HashSet<>());
        View tile = findTile(lock.findViewById(R.id.apps), app.getString(R.string.detox_browser));
        assertNotNull("browser tile on the lock screen", tile);
        tile.performClick();

        // The tile starts LauncherActivity from the application context, so the intent is read
        // from the application's shadow.
        Intent toLauncher = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), toLauncher.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, toLauncher).setup().get();
        Intent toBrowser = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("LauncherActivity starts the exported browser", toBrowser);
        assertEquals(BrowserActivity.class.getName(), toBrowser.getComponent().getClassName());

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, toBrowser).setup().get();
        WebView web = browser.findViewById(R.id.webview);
        assertFalse(web.getSettings().getJavaScriptEnabled());
        // JavaScript stays off as set, and the browser loads its start page on opening.
        assertEquals("https://lite.duckduckgo.com/lite", shadowOf(web).getLastLoadedUrl());

        go(browser, "example.org");
        // A bare host gets an https prefix.
        assertEquals("https://example.org", shadowOf(web).getLastLoadedUrl());
        go(browser, "cute cats");
        // Text with a space becomes a search, with spaces encoded as plus signs.
        assertEquals("https://www.google.com/search?q=cute+cats", shadowOf(web).getLastLoadedUrl());
        go(browser, "m.facebook.com");
        // The blocked host is not loaded: the last loaded URL is still the search, and the notice
        // naming the host is shown through loadData instead.
        assertEquals("https://www.google.com/search?q=cute+cats", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastLoadData().data.contains(app.getString(R.string.blocked_message) + " 'https://m.facebook.com'"));
    }

    @Test
    public void aBlockedOrNotAllowedLinkShowsTheNoticeInsteadOfLoading() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView web = browser.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);

        // The client returns true for every link, blocked or not, so the browser itself decides
        // what to load.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.instagram.com/x"));
        // A blocked link loads nothing new; the last loaded URL stays the home page and the notice
        // names the host.
        assertEquals("https://www.google.com", shadow.getLastLoadedUrl());
        assertTrue(shadow.getLastLoadData().data.contains("instagram"));

        // A blank line in the allowed list allows nothing by itself; search pages stay reachable.
        settings.setDetoxBrowserAllowedUrls("example.org\n\nwiki\n");
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://other.net/a"));
        assertEquals("https://www.google.com", shadow.getLastLoadedUrl());
        assertTrue(shadow.getLastLoadData().data.contains("other.net"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/a"));
        assertEquals("https://example.org/a", shadow.getLastLoadedUrl());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.google.com/search?q=x"));
        assertEquals("https://www.google.com/search?q=x", shadow.getLastLoadedUrl());
    }

    @Test
    public void rotationReopensTheAddressInTheBar() {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        go(controller.get(), "example.org");
        // recreate destroys and rebuilds the activity, and the new WebView must load the address
        // typed before.
        controller.recreate();
        assertEquals("https://example.org", shadowOf((WebView) controller.get().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void menuEditsTheListsBlocksTheHostAndSetsTheHomePage() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView web = browser.findViewById(R.id.webview);

        menu(browser, R.id.block);
        EditText edit = dialogEdit(browser, null);
        assertTrue(edit.isEnabled());
        assertTrue(edit.getText().toString().startsWith("facebook\n"));
        edit.setText("reddit\n");
        // The list is saved when the dialog is dismissed, with no button pressed.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("reddit\n", settings.getDetoxBrowserBlockedUrls());

        go(browser, "example.org");
        menu(browser, R.id.blockAdd);
        // blockAdd appends the host of the current page to the blocked list on a new line.
        assertEquals("reddit\nexample.org\n", settings.getDetoxBrowserBlockedUrls());

        menu(browser, R.id.allow);
        dialogEdit(browser, "wiki");
        assertEquals("wiki", settings.getDetoxBrowserAllowedUrls());

        menu(browser, R.id.set_home);
        dialogEdit(browser, "not a url");
        // An entry that is not a URL leaves the home page unchanged.
        assertEquals("https://www.google.com", settings.getDetoxBrowserHomeUrl());
        menu(browser, R.id.set_home);
        dialogEdit(browser, "https://wiki.test/");
        menu(browser, R.id.home);
        assertEquals("https://wiki.test/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void duringAChallengeTheListsAreReadOnlyAndJavascriptCanOnlyBeTurnedOff() {
        long now = System.currentTimeMillis();
        // A challenge that started now and runs two hours, with result IP, is in progress while
        // the test runs.
        settings.setCurrentChallenge(new Challenge(now, now + 7200000L, Challenge.ChallengeType.E, Challenge.ChallengeResult.IP, 0));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView web = browser.findViewById(R.id.webview);

        menu(browser, R.id.block);
        assertEquals(app.getString(R.string.blocked_cannot_change), ShadowToast.getTextOfLatestToast());
        assertFalse(dialogEdit(browser, null).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();

        // Turning JavaScript off is allowed during the challenge, and the setting, the WebView and
        // the menu check all follow.
        menu(browser, R.id.javascript);
        assertFalse(settings.isDetoxBrowserJavascript());
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertFalse(toolbar(browser).getMenu().findItem(R.id.javascript).isChecked());
        // A second toggle, which would turn it back on, is refused with a toast and the setting
        // stays off.
        menu(browser, R.id.javascript);
        assertFalse(settings.isDetoxBrowserJavascript());
        assertEquals(app.getString(R.string.active_challenge), ShadowToast.getTextOfLatestToast());
    }

    private static View findTile(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            // Returns the matching text's parent as the tile; the search is depth first and the
            // first match wins.
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTile(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void go(BrowserActivity browser, String text) {
        EditText bar = browser.findViewById(R.id.webviewUrl);
        bar.setText(text);
        // Sends the keyboard's Go action as if typed, which makes the browser act on the bar's
        // text.
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private static Toolbar toolbar(BrowserActivity browser) {
        // Idles first so a menu rebuilt by the previous action is current before it is read.
        ShadowLooper.idleMainLooper();
        return browser.findViewById(R.id.toolbar);
    }

    private static void menu(BrowserActivity browser, int id) {
        // performIdentifierAction returns false if no item handled the id, so the assert catches a
        // missing menu entry.
        assertTrue(toolbar(browser).getMenu().performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The edit box of the dialog just shown; with a text, types it and dismisses the dialog. */
    private static EditText dialogEdit(BrowserActivity browser, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText edit = dialog.findViewById(R.id.edit);
        if (text != null) {
            edit.setText(text);
            // Dismissing is what saves the typed text, and the idle lets any work posted by the
            // dismissal run before the caller reads Settings.
            dialog.dismiss();
            ShadowLooper.idleMainLooper();
        }
        return edit;
    }
}
