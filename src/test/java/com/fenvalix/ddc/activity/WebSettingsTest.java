/*
 * Robolectric tests of the web settings screens, driven by preference key. click finds a
 * preference in the fragment with id R.id.fragment, clicks it and drains the main looper. type
 * then fills the EditText dialog that the click opened and presses OK. The first two tests check
 * that what the screens store is what Settings returns, including the URL allow and block
 * decisions. The third test opens the web-permission explainer from a URL row twice, once without
 * and once with a created DdcAccessibilityService. It checks that the explainer either asks for
 * accessibility settings or finishes at once.
 */
package com.fenvalix.ddc.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.fragment.preview.PreviewPagerAdapter;
import com.fenvalix.ddc.service.DdcAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web settings: the detox-browser screen, and the web-permission explainer that the blocked /
 * allowed URL rows open.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSettingsTest {

    private Settings settings;

    @Before
    public void setUp() {
        // The tests read back from this Settings instance, so values written through the
        // preference screens must land where it looks.
        settings = TestApp.fresh().getSettings();
    }

    @Test
    public void detoxBrowserScreenStoresWhatSettingsReads() {
        SettingsWebActivity web = Robolectric.buildActivity(SettingsWebActivity.class).setup().get();
        // The row starts SettingsDetoxBrowserActivity rather than opening a sub-screen in place.
        // The intent is taken from the shadow and built by hand.
        click(web, "detox_browser_settings");
        Intent started = shadowOf(web).getNextStartedActivity();
        assertEquals(SettingsDetoxBrowserActivity.class.getName(), started.getComponent().getClassName());
        SettingsDetoxBrowserActivity screen = Robolectric.buildActivity(SettingsDetoxBrowserActivity.class, started).setup().get();

        // Each row is clicked once. The asserts below fix the values that a single toggle leaves
        // behind.
        click(screen, "detox_browser_javascript");
        click(screen, "detox_browser_no_video");
        click(screen, "detox_browser_no_img");
        assertFalse(settings.isDetoxBrowserJavascript());
        assertTrue(settings.isDetoxBrowserNoVideo());
        assertTrue(settings.isDetoxBrowserNoImg());
        // Toggling the switches does not touch the home URL, which stays at its default until
        // typed.
        assertEquals("https://lite.duckduckgo.com/lite", settings.getDetoxBrowserHomeUrl());

        type(screen, "detox_browser_home_url", "https://wiki.test/");
        assertEquals("https://wiki.test/", settings.getDetoxBrowserHomeUrl());
    }

    @Test
    public void listsTypedInWebSettingsAreWhatTheBrowserChecks() {
        SettingsMainActivity main = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        click(main, "category_web");
        // Reaches the web screen through the main settings category, so the intent the category
        // row builds is the one used.
        SettingsWebActivity web = Robolectric.buildActivity(SettingsWebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // Blocked hosts are entered one per line and stored exactly as typed, newline included.
        type(web, "detox_browser_blocked_url", "news.test\nvideo.test");
        assertEquals("news.test\nvideo.test", settings.getDetoxBrowserBlockedUrls());
        // A host listed as blocked is rejected whatever the path, here "/a".
        assertFalse(settings.checkUrlAllowed("https://video.test/a"));
        type(web, "detox_browser_allowed_url", "wiki.test");
        // Once an allowed list is set, only its hosts pass. other.test is not blocked, yet it is
        // rejected.
        assertTrue(settings.checkUrlAllowed("https://wiki.test/a"));
        assertFalse(settings.checkUrlAllowed("https://other.test/"));
    }

    @Test
    public void urlRowsOpenTheExplainerWhoseAgreeOpensAccessibilitySettingsWhileTheServiceIsOff() {
        SettingsWebActivity web = Robolectric.buildActivity(SettingsWebActivity.class).setup().get();
        click(web, "detox_browser_blocked_url");
        Intent started = shadowOf(web).getNextStartedActivity();
        assertEquals(WebPermissionActivity.class.getName(), started.getComponent().getClassName());
        WebPermissionActivity explainer = Robolectric.buildActivity(WebPermissionActivity.class, started).setup().get();
        // The explainer posts work to the main looper, so the looper is drained before checking
        // that it stays open.
        ShadowLooper.idleMainLooper();
        assertFalse(explainer.isFinishing());
        // With the service not running, the first preview page is the one that needs the user's
        // action.
        assertTrue(((PreviewPagerAdapter) ((ViewPager) explainer.findViewById(R.id.viewpager)).getAdapter()).getPages().get(0).needsAction());
        explainer.findViewById(R.id.agree).performClick();
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(explainer).getNextStartedActivity().getAction());
        assertTrue(explainer.isFinishing());
        // Agreeing opens the system accessibility settings, finishes the explainer and returns
        // RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(explainer).getResultCode());

        ServiceController<DdcAccessibilityService> service = Robolectric.buildService(DdcAccessibilityService.class);
        // An empty list of system actions is set on the shadow before create.
        shadowOf(service.get()).setSystemActions(java.util.Collections.emptyList());
        service.create();
        try {
            click(web, "detox_browser_allowed_url");
            started = shadowOf(web).getNextStartedActivity();
            assertEquals(WebPermissionActivity.class.getName(), started.getComponent().getClassName());
            // With the service created, the explainer finishes during setup without showing
            // anything to agree to.
            assertTrue(Robolectric.buildActivity(WebPermissionActivity.class, started).setup().get().isFinishing());
        } finally {
            // Destroyed in finally, so the created service is torn down even when an assertion
            // fails.
            service.destroy();
        }
    }

    /** Taps the row, types into the editor that opens and presses OK. */
    private static void type(AppCompatActivity activity, String key, String text) {
        click(activity, key);
        // PreferenceFragmentCompat adds its editor dialog under this tag. The dialog only exists
        // because click drained the looper after the tap.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText(text);
        TestApp.press((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private static void click(AppCompatActivity activity, String key) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        Preference preference = ((PreferenceFragmentCompat) fragment).findPreference(key);
        // findPreference returns null for an unknown key, so a mistyped key fails here with a
        // NullPointerException.
        preference.performClick();
        ShadowLooper.idleMainLooper();
    }
}
