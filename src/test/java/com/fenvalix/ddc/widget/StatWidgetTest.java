/*
 * Checks under Robolectric that the stats widget shows the achievement totals when it is placed
 * and again after the app's own update broadcast, that it picks a layout by size, and that its
 * taps open MainActivity or ShortcutActivity. The ProviderWideUpdate shadow keeps the last
 * RemoteViews sent for the whole provider and passes them on to every widget id, so apply can
 * inflate them at any size. await polls the main looper until that update carries the expected
 * totals. ShortcutActivity is then built twice, with the overlay permission off and then on, to
 * check that it opens the permission settings or starts a custom challenge and ChallengeService.
 */
package com.fenvalix.ddc.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.activity.MainActivity;
import com.fenvalix.ddc.activity.ShortcutActivity;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.service.ChallengeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatWidgetTest.ProviderWideUpdate.class)
public class StatWidgetTest {

    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /** An update for the provider goes to each of its widgets, as the system does. */
    @Implements(AppWidgetManager.class)
    public static class ProviderWideUpdate extends ShadowAppWidgetManager {
        /**
         * The shadow writes this and await and apply read it; setUp clears it so that an update
         * left over from an earlier test cannot satisfy await.
         */
        static RemoteViews last;

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            last = views;
            // Passes the same views on to the provider's ids, so the widget placed by createWidget
            // gets them too.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Before
    public void setUp() {
        TestApp.fresh();
        ProviderWideUpdate.last = null;
    }

    @Test
    public void widgetShowsTheTotalsBySizeAndStartsADetoxOrTheApp() throws InterruptedException {
        long now = System.currentTimeMillis();
        // Ordered by end time the results run F, S, and then S once the third is added, so the
        // streak goes from 1x to 2x and 2 of 3 are successes, which gives the expected 66% rounded
        // down.
        add(now - 50 * HOUR, now - 2 * HOUR, Challenge.ChallengeResult.S);
        add(now - 80 * HOUR, now - 72 * HOUR, Challenge.ChallengeResult.F);
        // Placing the widget sends APPWIDGET_UPDATE.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(StatWidget.class, R.layout.widget_stats);
        await("1x");

        // A result later: the app's own update broadcast refreshes it.
        add(now - 3 * HOUR, now - HOUR, Challenge.ChallengeResult.S);
        // setPackage makes the broadcast explicit, which manifest-declared receivers need for a
        // custom action on Android 8 and later.
        app.sendBroadcast(new Intent(StatWidgetKt.ACTION_WIDGET_UPDATE).setPackage(app.getPackageName()));
        View big = await("2x");
        assertEquals("2x", text(big, R.id.streakLong));
        assertEquals("66%", text(big, R.id.success));
        assertEquals("17", text(big, R.id.week_hours));
        // With a size, apply picks among the size-mapped layouts: 240 by 240 dp gives the very big
        // one, 180 by 40 dp the small one and 120 by 40 dp the bare button.
        assertEquals(R.layout.widget_stats_small, apply(180, 40).getSourceLayoutResId());
        View button = apply(120, 40);
        assertEquals(R.layout.widget_button, button.getSourceLayoutResId());

        // Body: the app.
        big.findViewById(R.id.parent).performClick();
        // getNextStartedActivity takes the next intent from Robolectric's queue of started
        // activities, so each check sees only the launch just made.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flag is needed because the widget starts the activity from outside any activity.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Button: without the overlay permission its settings, with it a custom detox.
        button.findViewById(R.id.fab).performClick();
        Intent shortcut = shadowOf(app).getNextStartedActivity();
        assertEquals(ShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        // With the permission denied, no challenge may have been started.
        assertNull(AppContext.settings().getCurrentChallenge());

        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup();
        // Idles the main looper so that queued main-thread tasks have run before the challenge is
        // read.
        ShadowLooper.idleMainLooper();
        // The custom time setting is in minutes and the duration is in milliseconds, so for
        // example 30 becomes 1,800,000.
        assertEquals(AppContext.settings().getCustomTimeValue() * 60000L, AppContext.settings().getCurrentChallenge().getDuration());
        assertEquals(ChallengeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Waits for the widget's update (2 days in all, this current streak) and returns its largest layout. */
    private View await(String streak) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about five seconds, before giving up.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (ProviderWideUpdate.last != null) {
                View big = apply(240, 240);
                // Both values must match, because the last update seen may still be an earlier one
                // with the old streak.
                if ("2".equals(text(big, R.id.total)) && streak.equals(text(big, R.id.streak))) {
                    assertEquals(R.layout.widget_stats_very_big, big.getSourceLayoutResId());
                    return big;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("widget not updated");
    }

    private static void add(long start, long end, Challenge.ChallengeResult result) {
        AppContext.settings().addAchievement(new Challenge(start, end, Challenge.ChallengeType.E, result, 0));
    }

    /** The layout a widget of this size (dp) shows. */
    private View apply(float width, float height) {
        return ProviderWideUpdate.last.apply(app, null, null, new SizeF(width, height));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
