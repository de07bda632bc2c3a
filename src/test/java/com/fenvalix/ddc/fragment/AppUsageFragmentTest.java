/*
 * Checks the app-usage pie end to end. The whitelist settings row opens DashboardActivity. Without
 * usage stats, the dashboard hides its progress view and opens the system usage-access screen.
 * Once stats exist and the months chart is chosen, it shows a PieChart with one slice per app of
 * at least 1 %, largest first. Tapping a slice shows its label in the centre, and tapping it again
 * brings back the all-apps total.
 */
package com.fenvalix.ddc.fragment;

import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.activity.DashboardActivity;
import com.fenvalix.ddc.activity.SettingsWhitelistActivity;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.List;

import static com.fenvalix.ddc.TestApp.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUsageFragmentTest {

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    @Test
    public void settingsRowOpensTheUsagePieOrTheUsageAccessSettings() throws InterruptedException {
        FragmentActivity settings = Robolectric.buildActivity(SettingsWhitelistActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment))
                .findPreference("app_usage").performClick();
        // The row starts DashboardActivity; its intent is reused below so the dashboard gets the
        // same extras.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());

        // No usage stats: the usage-access settings open and the progress view goes away.
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, started).setup().get();
        View progress = dashboard.findViewById(R.id.progress);
        // Loading runs off the main thread, so the test waits until the dashboard hides the
        // progress view before checking what it started.
        idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(dashboard).getNextStartedActivity().getAction());

        // All three apps get the same window within the last hour, so only their foreground time
        // decides the slices.
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) dashboard.getSystemService(Context.USAGE_STATS_SERVICE));
        // 90 + 30 + 0.5 minutes: a.one is 90 / 120.5 ≈ 74.7 %, shown as 75 %; b.two ≈ 24.9 %,
        // shown as 25 %; c.tiny ≈ 0.4 % falls under 1 % and gets no slice.
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, stats("a.one", now, 90 * 60000L));
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, stats("b.two", now, 30 * 60000L));
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, stats("c.tiny", now, 30000L));
        // Choosing the months range makes the dashboard query the stats just added and build the
        // chart.
        dashboard.findViewById(R.id.chart_months).performClick();
        ViewGroup holder = dashboard.findViewById(R.id.chart);
        // The chart may appear before its data, so the wait also requires at least one entry.
        idleUntil(() -> holder.getChildCount() == 1 && ((PieChart) holder.getChildAt(0)).getData().getDataSet().getEntries().size() > 0);

        // The apps of at least 1 %, largest first; the centre shows the total, or the tapped slice.
        PieChart pie = (PieChart) holder.getChildAt(0);
        List<PieEntry> entries = pie.getData().getDataSet().getEntries();
        assertEquals(2, entries.size());
        // The label is percent, package and foreground time as h:mm, one per line; 90 minutes
        // shows as 1:30.
        assertEquals("75%\na.one\n1:30", entries.get(0).getLabel());
        assertEquals("25%\nb.two\n0:30", entries.get(1).getLabel());
        String all = dashboard.getString(R.string.all_apps) + "\n2:00";
        assertEquals(all, pie.getCenterText().toString());
        // Without a layout the chart has no size, and the tap could not be mapped to a slice.
        pie.layout(0, 0, 400, 400);
        // A point near the top middle of the 400×400 chart lands on the first, largest slice.
        tap(pie, 200, 40);
        assertEquals(entries.get(0).getLabel(), pie.getCenterText().toString());
        // Tapping the same slice again deselects it, and the centre goes back to the total.
        tap(pie, 200, 40);
        assertEquals(all, pie.getCenterText().toString());
    }

    private static UsageStats stats(String pkg, long now, long foreground) {
        // The window runs from an hour ago to a minute ago, so every entry lies within any range
        // the dashboard asks for.
        return ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(now - 3600000L).setLastTimeStamp(now - 60000L).setTotalTimeInForeground(foreground).build();
    }

    private static void tap(View view, float x, float y) {
        // Only an ACTION_UP event is sent; the assertions above show the chart takes it as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }}
