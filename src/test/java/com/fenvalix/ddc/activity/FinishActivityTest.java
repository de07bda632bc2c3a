/*
 * Tests the result screen that FinishActivity shows at the end of a challenge, and its share
 * button. The share helper starts the activity through FinishActivity.start and builds it from the
 * intent recorded on the application. It then checks the title, score and duration views, clicks
 * share and takes the ACTION_SEND intent out of the chooser. Finally it resolves the shared Uri
 * through the app's content resolver and decodes the file that the provider reports. TestApp.fresh
 * resets the app's state before each test.
 */
package com.fenvalix.ddc.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.model.Challenge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FinishActivityTest {

    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    @Test
    public void resultScreenShowsTheOutcomeAndSharesTextAndImage() throws Exception {
        long now = System.currentTimeMillis();
        // An 8-hour challenge of type M with result S should show the success title, 8 points, the
        // win text and win_m.png.
        share(new Challenge(now - 8 * HOUR, now, Challenge.ChallengeType.M, Challenge.ChallengeResult.S, 0),
                R.string.success, "8", R.string.share_win_text, "win_m.png");
        // A 2-hour challenge of type E with result F should show the fail title, 0 points, the
        // fail text and fail.png.
        share(new Challenge(now - 2 * HOUR, now, Challenge.ChallengeType.E, Challenge.ChallengeResult.F, 0),
                R.string.fail, "0", R.string.share_fail_text, "fail.png");
    }

    private void share(Challenge challenge, int title, String score, int text, String image) throws Exception {
        FinishActivity.start(app, challenge, true);
        Activity finish = Robolectric.buildActivity(FinishActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(finish.getString(title), ((TextView) finish.findViewById(R.id.title)).getText().toString());
        assertEquals(finish.getString(R.string.points, score), ((TextView) finish.findViewById(R.id.score)).getText().toString());
        // The duration is given in minutes. For the first case 8 * HOUR = 28,800,000 ms, and
        // dividing by 60000 gives 480.
        assertEquals(Challenge.getChallengeTimeString(finish, challenge.getDuration() / 60000),
                ((TextView) finish.findViewById(R.id.duration)).getText().toString());

        finish.findViewById(R.id.share).performClick();
        // The share button starts a chooser, so the real send intent sits inside the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(finish).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(finish.getString(text), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.fenvalix.ddc.cached/" + image, uri.toString());
        // The read-grant flag lets the app that receives the intent open this content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The app's provider serves the saved image.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            // The DATA column holds a file path, which is decoded directly. A width of 256 shows
            // that an image was actually written.
            Bitmap bitmap = BitmapFactory.decodeFile(cursor.getString(0));
            assertEquals(256, bitmap.getWidth());
        }
    }
}
