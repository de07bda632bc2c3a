/*
 * A Robolectric test of the home screen's achievement list. It stores three finished challenges,
 * two with result S and one with result F, then opens MainActivity and lays out its RecyclerView
 * tall enough to bind every row. It tells the totals header from the result cards by the views
 * they contain. It then checks the header's figures, the cards' order and points, and that tapping
 * a card opens FinishActivity with that challenge's text.
 */
package com.fenvalix.ddc.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.activity.FinishActivity;
import com.fenvalix.ddc.activity.MainActivity;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.model.Challenge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AchievementAdapterTest {

    /**
     * One hour in milliseconds, used to place the start and end of each stored challenge relative
     * to now.
     */
    private static final long HOUR = 3600000L;

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    @Test
    public void mainListShowsTheTotalsThenTheResultsNewestFirstAndSharesOne() {
        long now = System.currentTimeMillis();
        // Added last and ending only an hour ago, this challenge must be the first card. Its 2
        // hours give the 2 points checked below.
        Challenge newest = new Challenge(now - 3 * HOUR, now - HOUR, Challenge.ChallengeType.E, Challenge.ChallengeResult.S, 0);
        AppContext.settings().addAchievement(new Challenge(now - 50 * HOUR, now - 2 * HOUR, Challenge.ChallengeType.G, Challenge.ChallengeResult.S, 0));
        // The 8-hour result F shows the fail title and adds no points. That is why the hours total
        // is 50, from 2 plus 48.
        AppContext.settings().addAchievement(new Challenge(now - 80 * HOUR, now - 72 * HOUR, Challenge.ChallengeType.M, Challenge.ChallengeResult.F, 0));
        AppContext.settings().addAchievement(newest);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.list);
        // The list is measured unconstrained and laid out 30000 pixels tall, so all rows get bound
        // as children and not just those a screen would show.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 30000);

        View header = null;
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The header is the row that contains R.id.hours. Rows with a start button count as
            // result cards only once the header has been seen.
            if (child.findViewById(R.id.hours) != null) {
                header = child;
            } else if (child.findViewById(R.id.start_button) != null && header != null) {
                cards.add(child);
            }
        }
        // 50 hours scored, 2 of 3 succeeded, the newest two in a row, all three this week.
        assertEquals(main.getString(R.string.challenge_desc_hour, 50), text(header, R.id.hours));
        assertEquals(main.getString(R.string.challenge_desc_days, 2), text(header, R.id.days));
        // 2 of 3 is 66.7 %, shown as 66, so the percentage is cut rather than rounded.
        assertEquals("66%", text(header, R.id.success));
        assertEquals("2×", text(header, R.id.streak));
        assertEquals("2×", text(header, R.id.streak_long));
        assertEquals(main.getString(R.string.challenge_desc_hour, 17), text(header, R.id.week_hours));
        assertEquals(main.getString(R.string.challenge_desc_hour, 17), text(header, R.id.week_avg_hours));

        assertEquals(3, cards.size());
        assertEquals(main.getString(R.string.points, "2"), text(cards.get(0), R.id.score));
        assertEquals(main.getString(R.string.points, "48"), text(cards.get(1), R.id.score));
        assertEquals(main.getString(R.string.fail), text(cards.get(2), R.id.title));

        cards.get(0).findViewById(R.id.start_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), started.getComponent().getClassName());
        // The card passes its challenge as the challenge's toString text, which must equal the
        // stored one exactly.
        assertEquals(newest.toString(), started.getStringExtra(FinishActivity.EXTRA_ACHIEVEMENT));
        // The default here is true, so a false result proves the card set EXTRA_FIRST_SHOW to
        // false explicitly.
        assertFalse(started.getBooleanExtra(FinishActivity.EXTRA_FIRST_SHOW, true));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
