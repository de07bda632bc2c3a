/*
 * Checks the rules behind an early stop. These are the hourly unlock code derived from the
 * mentor's code, the range and divisibility check on mentor codes, the in-app product name picked
 * from the motivation fee, and the window in which a pending purchase still counts. The md5 and
 * utcHour helpers come from StopJobsTest, so the expected codes are computed the same way there.
 */
package com.fenvalix.ddc.context;

import androidx.preference.PreferenceManager;

import com.fenvalix.ddc.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.fenvalix.ddc.activity.StopJobsTest.md5;
import static com.fenvalix.ddc.activity.StopJobsTest.utcHour;
import static org.junit.Assert.*;

/**
 * The rules an early stop rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class StopRulesTest {

    /**
     * 677 × 1500000 = 1015500000, so this is a valid mentor code in range.
     */
    private static final String MENTOR = "1015500000";

    private Settings settings;

    @Before
    public void setUp() {
        settings = TestApp.fresh().getSettings();
    }

    @Test
    public void unlockCodeHoldsForTheCurrentAndThePreviousUtcHour() throws Exception {
        settings.setYourMentorsCode(MENTOR);
        // The code for the current hour is the md5 of the mentor code followed by the current UTC
        // hour string.
        assertEquals(md5(MENTOR + utcHour(0)), settings.generateUnlockCode(MENTOR));
        assertTrue(settings.isMentorQuitCodeValid(md5(MENTOR + utcHour(0))));
        assertTrue(settings.isMentorQuitCodeValid(md5(MENTOR + utcHour(-1))));
        // Only the current and the previous hour are accepted; two hours back and the next hour
        // are refused.
        assertFalse(settings.isMentorQuitCodeValid(md5(MENTOR + utcHour(-2))));
        assertFalse(settings.isMentorQuitCodeValid(md5(MENTOR + utcHour(1))));
        // 1015500677 is also a multiple of 677, hence a valid code, but it belongs to another
        // mentor, so its unlock codes are refused.
        assertFalse(settings.isMentorQuitCodeValid(md5("1015500677" + utcHour(0))));
        // The previous hour's code is refused when this phone's own code is the mentor's.
        settings.setYouAreMentorCode(MENTOR);
        assertFalse(settings.isMentorQuitCodeValid(md5(MENTOR + utcHour(-1))));
    }

    @Test
    public void mentorCodeIsAMultipleOf677Between10E7And10E10() {
        assertTrue(settings.validateMentorCode(settings.generateMentorCode()));
        // 677 × 14772 = 10000644 is the smallest multiple of 677 at or above 10^7, while 677 ×
        // 14771 = 9999967 falls below it.
        assertTrue(settings.validateMentorCode(String.valueOf(677L * 14772)));
        assertFalse(settings.validateMentorCode(String.valueOf(677L * 14771)));
        // 677 × 14771048 = 9999999496 is the largest multiple below 10^10; the next one,
        // 10000000173, is over.
        assertTrue(settings.validateMentorCode(String.valueOf(677L * 14771048)));
        assertFalse(settings.validateMentorCode(String.valueOf(677L * 14771049)));
        assertFalse(settings.validateMentorCode("abc"));
        // 1015500001 is not a multiple of 677, so the setter returns false and stores nothing.
        assertFalse(settings.setYourMentorsCode("1015500001"));
        assertFalse(settings.hasMentorsCode());
    }

    @Test
    public void feeProductIsFeeNWithCharityAbove3() {
        // With no fee set, the product is fee1.
        assertEquals("fee1", settings.getCurrentInappSku());
        settings.setMotivationFee("3");
        assertEquals("fee3", settings.getCurrentInappSku());
        settings.setMotivationFee("4");
        // Fees above 3 get the "_charity" suffix; 3 itself does not.
        assertEquals("fee4_charity", settings.getCurrentInappSku());
    }

    @Test
    public void pendingPurchaseCountsFor8Minutes() {
        // 7 and 9 minutes sit on either side of the 8-minute window, so the expected answer is
        // minutes < 8.
        for (int minutes : new int[]{7, 9}) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong(Settings.KEY_PURCHASE_PENDING, System.currentTimeMillis() - minutes * 60_000).commit();
            assertEquals(minutes < 8, settings.isPurchasePending());
        }
    }
}
