/*
 * Starts the app from the launcher intent and walks the first-run tour to the challenge list. Each
 * screen's visible texts are printed along the way. TestApp.fresh resets the process-wide state
 * before each test. print and printTexts walk a view tree depth first, skipping hidden subtrees.
 */
package com.fenvalix.ddc;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvalix.ddc.activity.MainActivity;
import com.fenvalix.ddc.activity.TourActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does, from the launcher, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    @Test
    public void launcherOpensTheTourWhoseAgreeOpensTheChallengeList() {
        // The launcher intent is asked of the package manager, and the test asserts it resolves to
        // TourActivity rather than assuming it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity tour = Robolectric.buildActivity(TourActivity.class, launch).setup().get();
        assertEquals(TourActivity.class.getName(), launch.getComponent().getClassName());
        ShadowLooper.idleMainLooper();
        print("tour", tour.getWindow().getDecorView());
        // The channels the service and the reminder post to exist from the first start.
        NotificationManager notifications = tour.getSystemService(NotificationManager.class);
        // All four channel ids must exist right after the first start, before any notification is
        // posted.
        for (String channel : new String[] {"foreground", "success", "reminder", "warning"}) {
            assertNotNull(channel, notifications.getNotificationChannel(channel));
        }

        View next = tour.findViewById(R.id.next);
        // Clicks next until the button hides itself, so the loop follows however many tour pages
        // there are; idling after each click lets page changes posted to the looper take effect.
        while (next.getVisibility() == View.VISIBLE) {
            next.performClick();
            ShadowLooper.idleMainLooper();
        }
        tour.findViewById(R.id.agree).performClick();

        Intent started = shadowOf(tour).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Agreeing must both start MainActivity and finish the tour, so back does not return to
        // it.
        assertTrue(tour.isFinishing());
        Activity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        RecyclerView list = main.findViewById(R.id.list);
        // A RecyclerView has no child views until it is measured and laid out; a 1080 by 6000 box
        // leaves room for every row to be printed.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 6000);
        print("main", main.getWindow().getDecorView());
        assertTrue(list.getAdapter().getItemCount() >= 5);
    }

    /** Prints the visible texts of a screen, one a line. */
    static void print(String screen, View view) {
        System.out.println("== " + screen);
        printTexts(view);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE returns before its children are visited, so nothing inside a
        // hidden or gone group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
