/*
 * Drives the Locale/Tasker plug-in through the intents a host sends, always resolved to this app's
 * own components. The edit helper opens the action or condition editor the host would resolve,
 * picks a row and finishes it. The test then reads back the blurb and bundle it returned.
 * FIRE_SETTING must start a challenge only for a valid bundle. After a challenge ends, the app
 * asks the host to re-query with pass-through data, and the query helper reads the
 * ordered-broadcast answer. BundleScrubber and PluginBundleManager are checked directly for
 * unreadable and malformed bundles.
 */
package com.fenvalix.ddc.integration.taskerplugin;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.ListView;

import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.integration.taskerplugin.bundle.BundleScrubber;
import com.fenvalix.ddc.integration.taskerplugin.bundle.PluginBundleManager;
import com.fenvalix.ddc.integration.taskerplugin.ui.EditActionActivity;
import com.fenvalix.ddc.integration.taskerplugin.ui.EditEventActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The plug-in as a Locale-style host uses it: the host's intents go to the app's own components.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskerPluginTest.ResultAtFinish.class)
public class TaskerPluginTest {

    /** As on a device, the host gets the result set when the editor first finishes; later setResult calls reach no one. */
    @Implements(Activity.class)
    public static class ResultAtFinish extends ShadowActivity {
        /**
         * After finish() has started, the result is kept as it was, so a later setResult call
         * cannot change what the host sees.
         */
        @Implementation
        protected void setResult(int resultCode, Intent data) {
            if (!isFinishing()) {
                super.setResult(resultCode, data);
            }
        }
    }

    private static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    /**
     * The key under which a plug-in bundle stores its action or event name.
     */
    private static final String EVENT = PluginBundleManager.BUNDLE_EXTRA_EVENT;
    private Application app;

    @Before
    public void setUp() {
        TestApp.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens the editor the host resolves for the action, picks a row (-1: none) and finishes it as Back does; null: cancelled. */
    private Intent edit(String action, Bundle stored, int pick, boolean dontSave) {
        // Limiting the intent to this package makes resolveActivity pick the app's own editor for
        // the host action.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (stored != null) {
            intent.putExtra(EXTRA_BUNDLE, stored);
        }
        Class<? extends Activity> cls;
        try {
            // The editor class is found through the manifest's intent filters, as a host would
            // find it, not named directly.
            cls = Class.forName(app.getPackageManager().resolveActivity(intent, 0).activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A missing class means the manifest names an activity that does not exist, so the
            // test fails there.
            throw new AssertionError(e);
        }
        Activity editor = Robolectric.buildActivity(cls, intent).setup().get();
        ListView list = editor.findViewById(android.R.id.list);
        if (pick >= 0) {
            // The list needs a size and laid-out children before an item click can reach a row.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 2000);
            shadowOf(list).performItemClick(pick);
        }
        if (dontSave) {
            // Menu item 1 is the "Don't save" action; clickMenuItem returns false if no such item
            // exists.
            assertTrue(shadowOf(editor).clickMenuItem(1));
        } else {
            // Robolectric's Back skips the subclass's finish(), which Back ends in on a device.
            editor.finish();
        }
        assertTrue(editor.isFinishing());
        // Anything but RESULT_OK is returned as null, which the tests read as cancelled.
        return shadowOf(editor).getResultCode() == Activity.RESULT_OK ? shadowOf(editor).getResultIntent() : null;
    }

    @Test
    public void editActionReturnsTheBundleAndBlurbOrNothingWhenCancelled() {
        String editSetting = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
        Intent result = edit(editSetting, null, DdcAction.START_DETOX_HARD.getPosition(), false);
        // The blurb is "Start: " followed by the challenge title, here that of the hard challenge.
        assertEquals("Start: " + app.getString(com.fenvalix.ddc.R.string.challenge_title_H), result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        assertTrue(PluginBundleManager.isBundleValid(bundle));
        assertEquals("com.fenvalix.ddc.START_DETOX_HARD", bundle.getString(EVENT));

        // Re-opened with its bundle, the stored row is checked; "Don't save" hands nothing back, nor does an empty pick.
        assertEquals("com.fenvalix.ddc.START_DETOX_HARD", edit(editSetting, bundle, -1, false).getBundleExtra(EXTRA_BUNDLE).getString(EVENT));
        assertNull(edit(editSetting, bundle, -1, true));
        // With neither a stored bundle nor a pick, there is nothing to save, so the result is not
        // OK.
        assertNull(edit(editSetting, null, -1, false));
    }

    @Test
    public void fireSettingRunsTheActionThroughStartDetoxReceiver() {
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(app.getPackageName());
        // An empty bundle is not a valid plug-in bundle, so no challenge starts.
        app.sendBroadcast(new Intent(fire).putExtra(EXTRA_BUNDLE, new Bundle()));
        ShadowLooper.idleMainLooper();
        assertNull(AppContext.settings().getCurrentChallenge());

        // A valid bundle for the medium action starts a challenge of type M and starts
        // ChallengeService.
        app.sendBroadcast(new Intent(fire).putExtra(EXTRA_BUNDLE, PluginBundleManager.generateBundle(app, DdcAction.START_DETOX_MEDIUM.getAction())));
        ShadowLooper.idleMainLooper();
        assertEquals(com.fenvalix.ddc.model.Challenge.ChallengeType.M, AppContext.settings().getCurrentChallenge().getChallengeType());
        assertEquals(ChallengeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void editEventReturnsTheChosenEvent() {
        String editCondition = "com.twofortyfouram.locale.intent.action.EDIT_CONDITION";
        Intent result = edit(editCondition, null, DdcEvent.DETOX_FAILED.getPosition(), false);
        assertEquals(app.getString(com.fenvalix.ddc.R.string.fail), result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        assertEquals("com.fenvalix.ddc.DETOX_FAILED", bundle.getString(EVENT));
        assertNull(edit(editCondition, bundle, -1, true));
    }

    /** Sends the host's QUERY_CONDITION, ordered as the host does, and returns the receiver's answer. */
    private int query(Bundle bundle, Bundle passThrough) {
        // The bundle goes into the Locale bundle extra and the pass-through data into Tasker's
        // extra, as a host sends them.
        Intent query = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION").setPackage(app.getPackageName()).putExtra(EXTRA_BUNDLE, bundle);
        if (passThrough != null) {
            query.putExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA", passThrough);
        }
        // The array is only a holder the anonymous receiver can write to.
        int[] code = {0};
        // The result receiver runs last in an ordered broadcast, so getResultCode gives the code
        // the app's receiver set; the initial code is 0.
        app.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        ShadowLooper.idleMainLooper();
        return code[0];
    }

    @Test
    public void aChallengeEndAsksTheHostToQueryAndTheQueryAnswersForTheConfiguredEvent() {
        app.sendBroadcast(new Intent("com.fenvalix.ddc.START_DETOX_EASY").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        // The challenge service is created from the intent the START broadcast started and given
        // its first command.
        ChallengeService service = Robolectric.buildService(ChallengeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        app.sendBroadcast(new Intent("com.fenvalix.ddc.STOP_DETOX").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        // The stop broadcast starts the service again; that intent is delivered to the same
        // service object so it ends the challenge.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        ShadowLooper.idleMainLooper();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The REQUEST_QUERY must be the last broadcast the app sent.
        Intent requery = sent.get(sent.size() - 1);
        assertEquals("com.twofortyfouram.locale.intent.action.REQUEST_QUERY", requery.getAction());
        // The request names the condition editor, which lets the host tell which plug-in condition
        // to query.
        assertEquals(EditEventActivity.class.getName(), requery.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
        Bundle passThrough = TaskerPlugin.Event.retrievePassThroughData(requery);
        // The pass-through data carries the event that happened; a stop before the end counts as
        // DETOX_FAILED.
        assertEquals("com.fenvalix.ddc.DETOX_FAILED", passThrough.getString("ddc_action"));

        // 16, 17 and 18 are the Locale condition codes satisfied, unsatisfied and unknown. The
        // configured DETOX_FAILED matches the pass-through, while DETOX_SUCCESS does not.
        assertEquals(16, query(PluginBundleManager.generateBundle(app, DdcEvent.DETOX_FAILED.getAction()), passThrough));
        assertEquals(17, query(PluginBundleManager.generateBundle(app, DdcEvent.DETOX_SUCCESS.getAction()), passThrough));
        // Without pass-through data, no event happened, so the condition is unsatisfied.
        assertEquals(17, query(PluginBundleManager.generateBundle(app, DdcEvent.DETOX_FAILED.getAction()), null));
        // An invalid bundle gives unknown, even with pass-through data present.
        assertEquals(18, query(new Bundle(), passThrough));
    }

    /** Stands for another app's private class: it cannot be read back here. */
    static class Unreadable implements Serializable {
        /**
         * Throwing while reading makes the whole bundle fail to unparcel, like a class this app
         * cannot load.
         */
        private void readObject(ObjectInputStream in) throws IOException {
            throw new IOException("class of another app");
        }
    }

    private static Bundle parcelled(Bundle bundle) {
        // A bundle read from a parcel is only unparcelled on first access, so this round trip
        // gives the state a receiver sees.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(TaskerPluginTest.class.getClassLoader());
        parcel.recycle();
        return read;
    }

    @Test
    public void bundleScrubberClearsOnlyWhatCannotBeRead() {
        // Null bundles and intents report nothing scrubbed.
        assertFalse(BundleScrubber.scrub((Bundle) null));
        assertFalse(BundleScrubber.scrub((Intent) null));
        Bundle good = new Bundle();
        good.putString("a", "b");
        good = parcelled(good);
        // A readable bundle is left unchanged and scrub returns false.
        assertFalse(BundleScrubber.scrub(good));
        assertEquals("b", good.getString("a"));

        Bundle bad = new Bundle();
        bad.putString("a", "b");
        bad.putSerializable("x", new Unreadable());
        Bundle received = parcelled(bad);
        assertTrue(BundleScrubber.scrub(received));
        // One unreadable value clears the whole bundle, the readable "a" included.
        assertTrue(received.isEmpty());

        Intent intent = new Intent("x").putExtras(parcelled(bad));
        assertTrue(BundleScrubber.scrub(intent));
        // For an intent, the scrubbed extras are removed entirely, so getExtras returns null.
        assertNull(intent.getExtras());
    }

    @Test
    public void pluginBundleManagerAcceptsExactlyTheEventAndAnIntVersion() {
        Bundle bundle = PluginBundleManager.generateBundle(app, "e");
        assertTrue(PluginBundleManager.isBundleValid(bundle));
        // generateBundle stores version code 1 as an int next to the event.
        assertEquals(1, bundle.getInt(PluginBundleManager.BUNDLE_EXTRA_INT_VERSION_CODE));
        assertFalse(PluginBundleManager.isBundleValid(null));

        // Each copy differs from the valid bundle in exactly one way, so each rule is checked
        // alone.
        Bundle extra = new Bundle(bundle);
        extra.putString("other", "x");
        Bundle noEvent = new Bundle(bundle);
        noEvent.remove(EVENT);
        Bundle noVersion = new Bundle(bundle);
        noVersion.remove(PluginBundleManager.BUNDLE_EXTRA_INT_VERSION_CODE);
        Bundle stringVersion = new Bundle(bundle);
        stringVersion.putString(PluginBundleManager.BUNDLE_EXTRA_INT_VERSION_CODE, "1");
        for (Bundle b : new Bundle[]{extra, noEvent, noVersion, stringVersion}) {
            // The bundle's toString is the failure message, so a failing case names itself.
            assertFalse(b.toString(), PluginBundleManager.isBundleValid(b));
        }
    }
}
