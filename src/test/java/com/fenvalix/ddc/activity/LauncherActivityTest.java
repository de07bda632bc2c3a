/*
 * Checks that LauncherActivity finishes as soon as it is built, and decides whether to start the
 * intent held in its "intent" extra. A third-party ACTION_VIEW intent and this app's
 * BrowserActivity are forwarded. SettingsMainActivity and a missing extra start nothing. The
 * forwarded view intent keeps only FLAG_ACTIVITY_NEW_TASK.
 */
package com.fenvalix.ddc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** Starts LauncherActivity as the lock screen does, with the target in its "intent" extra. */
    private static Activity launch(Intent target) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, LauncherActivity.class).putExtra("intent", target);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // Every launch has to finish at once, whether the target is forwarded or refused.
        assertTrue(launcher.isFinishing());
        return launcher;
    }

    @Test
    public void forwardsItsIntentExtraButNoUnexportedActivityOfThisApp() {
        Context context = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent started = shadowOf(launch(view)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/", started.getDataString());
        // Exact equality on the flags proves that the read and write URI grants were removed and
        // only NEW_TASK was kept.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        Intent browser = new Intent(context, BrowserActivity.class);
        // BrowserActivity of this app is forwarded unchanged, while SettingsMainActivity below is
        // refused.
        assertEquals(BrowserActivity.class.getName(), shadowOf(launch(browser)).getNextStartedActivity().getComponent().getClassName());

        assertNull(shadowOf(launch(new Intent(context, SettingsMainActivity.class))).getNextStartedActivity());
        // A null extra starts nothing, and the launcher still finishes.
        assertNull(shadowOf(launch(null)).getNextStartedActivity());
    }
}
