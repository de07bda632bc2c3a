/*
 * Checks Achievements.calculate on a list of finished challenges in any order. It derives the
 * streaks and success rate from results sorted newest first, and the score, hours and days from
 * successful hours plus the score offset. Weekly figures count results that ended within the last
 * 7 days. Results are built by the result helper from an end time, a length in hours and success
 * or failure.
 */
package com.fenvalix.ddc.model;

import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    @Test
    public void streaksRateAndWeeksCountFromTheNewestResult() {
        long now = System.currentTimeMillis();
        List<Challenge> list = new ArrayList<>();
        // Newest first: S S F S S S F S; the first three and the one just inside 7 days are this week.
        list.add(result(now - HOUR, 4, true));
        list.add(result(now - DAY, 2, true));
        list.add(result(now - 2 * DAY, 2, false));
        // One minute either side of 7 days puts this result inside the week and the next one
        // outside.
        list.add(result(now - 7 * DAY + 60000, 6, true));
        list.add(result(now - 7 * DAY - 60000, 3, true));
        list.add(result(now - 10 * DAY, 3, true));
        list.add(result(now - 20 * DAY, 2, false));
        list.add(result(now - 30 * DAY, 10, true));
        // The order is shuffled, so calculate must sort the results itself.
        Collections.shuffle(list);
        // The expected numbers fit an offset of 20 added to 28 successful hours: 48 hours, and 48
        // / 24 = 2 days.
        AppContext.settings().setScoreOffset(20);

        Achievements achievements = new Achievements();
        achievements.calculate(list);

        // Newest first S S F S S S F S: the current streak is the 2 before the first failure, and
        // the longest run is 3.
        assertEquals(2, achievements.getCurrentStreak());
        assertEquals(3, achievements.getStreakLongest());
        // 6 successes of 8 results give 75 %.
        assertEquals(75, achievements.getSuccessRate());
        // 28 is the sum of the successful hours, 4 + 2 + 6 + 3 + 3 + 10; failures add nothing.
        assertEquals(28f, achievements.getScore(), 0.001f);
        assertEquals(48, achievements.getHours());
        assertEquals(2, achievements.getDays());
        // This week: (4 + 2 + 0 + 6) / 4 results; overall: 28 / 8 = 3.5.
        assertEquals(3, achievements.getWeekly());
        // 3.5 rounds up to 4.
        assertEquals(4, achievements.getWeeklyAverage());
    }

    @Test
    public void onlySuccessesMakeOneStreakAndNoResultsGiveZeros() {
        long now = System.currentTimeMillis();
        Achievements achievements = new Achievements();
        // Both results are older than 7 days, so the week is empty while the streaks still count.
        achievements.calculate(List.of(result(now - 10 * DAY, 2, true), result(now - 9 * DAY, 2, true)));
        assertEquals(2, achievements.getCurrentStreak());
        assertEquals(2, achievements.getStreakLongest());
        assertEquals(100, achievements.getSuccessRate());
        assertEquals(0, achievements.getWeekly());

        Achievements none = new Achievements();
        // An empty list must give zeros rather than divide by zero.
        none.calculate(List.of());
        assertEquals(0, none.getCurrentStreak());
        assertEquals(0, none.getSuccessRate());
        assertEquals(0, none.getWeeklyAverage());
    }

    private static Challenge result(long end, int hours, boolean success) {
        // The challenge starts the given number of hours before its end; the final 0 is passed the
        // same way for every result.
        return new Challenge(end - hours * HOUR, end, Challenge.ChallengeType.E,
                success ? Challenge.ChallengeResult.S : Challenge.ChallengeResult.F, 0);
    }
}
