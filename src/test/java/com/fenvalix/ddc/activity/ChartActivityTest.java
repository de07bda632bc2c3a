/*
 * Robolectric tests of ChartActivity: the empty state reached from the drawer, and bars that sum
 * challenge scores per day, week and month. The default time zone is forced to UTC around each
 * test, so bucket boundaries fall at UTC midnight. add stores an achievement lasting a whole
 * number of hours. assertBars reads the one BarChart on screen and compares its entries in order.
 */
package com.fenvalix.ddc.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.model.Challenge;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

    private static final long HOUR = 3600000L;

    /**
     * Saved before setUp changes it; the default zone is JVM-wide, so tearDown restores it for
     * later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TestApp.fresh();
        // Runs after TestApp.fresh; the SimpleDateFormat built in the test also picks up UTC, so
        // its labels match the chart's.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void drawerEntryOpensTheChartWhichShowsAReminderWithoutResults() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.clickDrawerRow(main, R.string.chart);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), started.getComponent().getClassName());

        Activity chart = Robolectric.buildActivity(ChartActivity.class, started).setup().get();
        assertEquals(View.VISIBLE, chart.findViewById(R.id.no_data).getVisibility());
        assertEquals(View.INVISIBLE, chart.findViewById(R.id.period).getVisibility());
        String reminder = ((TextView) chart.findViewById(R.id.no_data_text)).getText().toString();
        assertTrue(Arrays.asList(chart.getResources().getStringArray(R.array.reminder)).contains(reminder));
    }

    @Test
    public void barsSumTheScoresByUtcDayEpochWeekAndMonth() {
        // Wednesday 6 Dec 2023 22:00 and 23:30 UTC, Thursday 7 Dec 01:00, Monday 15 and Tuesday 16 Jan 2024 (failed).
        add(1701900000000L, 2, Challenge.ChallengeResult.S);
        add(1701905400000L, 1, Challenge.ChallengeResult.S);
        add(1701910800000L, 4, Challenge.ChallengeResult.S);
        add(1705320000000L, 8, Challenge.ChallengeResult.S);
        add(1705406400000L, 3, Challenge.ChallengeResult.F);

        Activity activity = Robolectric.buildActivity(ChartActivity.class).setup().get();
        // Day x is start millis divided by 86400000: 1701900000000 gives 19697.9, so day 19697,
        // where 2 h and 1 h add to 3. The 23:30 start is counted on its start day although it ends
        // after midnight. The failed challenge on day 19738 gives a bar of 0.
        BarChart chart = assertBars(activity, new float[][]{{19697, 3}, {19698, 4}, {19737, 8}, {19738, 0}});
        assertEquals("06 Dec", chart.getXAxis().getValueFormatter().getAxisLabel(19697, chart.getXAxis()));

        // Epoch weeks run Thursday to Wednesday; the label is the week of the year of its Thursday (30 Nov).
        activity.findViewById(R.id.chart_weeks).performClick();
        // Week x is day divided by 7: 19697 gives 2813, 19698 gives exactly 2814, and 19737 and
        // 19738 both give 2819, so 8 plus 0 is 8.
        chart = assertBars(activity, new float[][]{{2813, 3}, {2814, 4}, {2819, 8}});
        assertEquals("48", chart.getXAxis().getValueFormatter().getAxisLabel(2813, chart.getXAxis()));

        activity.findViewById(R.id.chart_months).performClick();
        // The two December days add to 7 at 648, and January's 8 plus 0 is 8 at 649.
        chart = assertBars(activity, new float[][]{{648, 7}, {649, 8}});
        SimpleDateFormat month = new SimpleDateFormat("MMM yy");
        assertEquals(month.format(new Date(1701900000000L)), chart.getXAxis().getValueFormatter().getAxisLabel(648, chart.getXAxis()));
        assertEquals(month.format(new Date(1705320000000L)), chart.getXAxis().getValueFormatter().getAxisLabel(649, chart.getXAxis()));
    }

    private void add(long start, int hours, Challenge.ChallengeResult result) {
        // HOUR is a long, so hours times HOUR is computed in long arithmetic and does not overflow
        // int.
        AppContext.settings().addAchievement(new Challenge(start, start + hours * HOUR, Challenge.ChallengeType.E, result, 0));
    }

    /** The one chart on screen has the bars (x, score), in order. */
    private static BarChart assertBars(Activity activity, float[][] bars) {
        ShadowLooper.idleMainLooper();
        ViewGroup holder = activity.findViewById(R.id.chart);
        assertEquals(1, holder.getChildCount());
        BarChart chart = (BarChart) holder.getChildAt(0);
        List<BarEntry> entries = chart.getData().getDataSet().getEntries();
        assertEquals(bars.length, entries.size());
        for (int i = 0; i < bars.length; i++) {
            // X values are whole numbers and compared exactly; scores get a small tolerance.
            assertEquals(bars[i][0], entries.get(i).getX(), 0f);
            assertEquals(bars[i][1], entries.get(i).getY(), 0.001f);
        }
        return chart;
    }
}
