/*
 * Robolectric tests that start a challenge through ChallengeService, press the stop button on the
 * overlay view it adds to the window manager, and drive StopActivity's ways of ending early:
 * paying a fee through billing, typing the mentor's hourly code, and the support code behind
 * eleven taps. openFromLockScreen must run first in every test because it fills the service field.
 * assertEndedAsFailed later feeds the finish intent back into that same service instance. Play
 * replaces the activity's billingClient and pulls out the PurchasesUpdatedListener the activity
 * registered, so a test can play each Play answer by hand. Both assert helpers drain the queue of
 * started services, so each one sees only the intents sent since the previous drain.
 */
package com.fenvalix.ddc.activity;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.android.billingclient.api.*;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.service.ChallengeService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static com.fenvalix.ddc.TestApp.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stopping early in StopActivity, opened from the lock screen; billing is the real library (unavailable here).
 */
@RunWith(RobolectricTestRunner.class)
public class StopJobsTest {

    private Application app;
    /**
     * Null until openFromLockScreen builds it. assertEndedAsFailed needs the same instance,
     * started with id 1, so that it can deliver the finish intent as start id 2.
     */
    private ServiceController<ChallengeService> service;

    @Before
    public void setUp() {
        TestApp.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void doneAndNotificationOpenStopWhosePaymentEndsTheChallengeAsFailed() throws Exception {
        StopActivity stop = openFromLockScreen();
        // The first action of the service's foreground notification is the stop action. Its saved
        // intent must target StopActivity, the same screen the lock view's button opens.
        PendingIntent stopAction = shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent;
        assertEquals(StopActivity.class.getName(), shadowOf(stopAction).getSavedIntent().getComponent().getClassName());

        // The real library: no billing on this device, the challenge goes on.
        pay(stop);
        assertEquals(app.getString(R.string.no_billing), ShadowToast.getTextOfLatestToast());
        // Without a connected client the toast is the only effect. assertNotEnded checks that no
        // started service carried EXTRA_FINISH and that a current challenge is still stored.
        assertNotEnded();

        // Play connected: the fee product that Settings names is bought and consumed.
        AppContext.settings().setMotivationFee("4");
        // Play returns product details only for "fee4_charity". Unless the fee of "4" makes the
        // activity ask for exactly that id, the details list is empty, flowLaunched stays false
        // and the wait below never ends.
        Play play = new Play(stop, "fee4_charity");
        pay(stop);
        idleUntil(() -> play.flowLaunched);
        // launchBillingFlow only records the launch, so the purchase result is delivered here
        // through the listener the activity registered. State 0 is purchased, with token "t0".
        play.purchases.onPurchasesUpdated(result(OK), List.of(purchase("fee4_charity", 0)));
        idleUntil(() -> play.consumed != null);
        assertTrue(stop.isFinishing());
        assertEndedAsFailed();
    }

    @Test
    public void billingAnswersEndWhereTheCodeSays() throws Exception {
        StopActivity stop = openFromLockScreen();
        // A null product makes every details query come back empty, since a product id never
        // equals null. Each pay below therefore takes the item-unavailable path.
        Play play = new Play(stop, null);
        // Cancelled in the purchase screen: nothing happens.
        play.purchases.onPurchasesUpdated(result(USER_CANCELED), null);
        // Item unavailable: offline, then online with a mentor's code: only a message.
        pay(stop);
        // goOnline has not run yet, so the shadow network has no internet capability and the
        // unavailable item is reported as a network problem.
        idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.no_network)));
        goOnline();
        // With a mentor's code set, the unavailable item only shows billing_error and the
        // challenge goes on. Compare itemUnavailableWithoutMentorEndsTheChallengeFree, where an
        // empty code ends it.
        AppContext.settings().setYourMentorsCode("1015500000");
        pay(stop);
        idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.billing_error)));
        assertNotEnded();
        // Pending: the card shows and the purchase is asked for again after 30.5 s, still pending.
        play.purchases.onPurchasesUpdated(result(OK), List.of(purchase("fee1", 4)));
        assertEquals(View.VISIBLE, stop.findViewById(R.id.pending_card).getVisibility());
        assertTrue(AppContext.settings().isPurchasePending());
        // owned is what queryPurchasesAsync returns, so the recheck after 30.5 s sees the same
        // pending purchase and does nothing further.
        play.owned.add(purchase("fee1", 4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30500));
        // Exactly one query in 30.5 s: the recheck runs once within that window and has not yet
        // run again.
        assertEquals(1, play.queries);
        assertNotEnded();
        // Already owned: the owned purchase of the fee product is consumed and ends the challenge.
        play.owned.set(0, purchase("fee1", 0));
        // An ITEM_ALREADY_OWNED answer brings no purchase list. The activity has to query the
        // owned purchases, find the now-purchased "t0" and consume it, as the consumed token
        // shows.
        play.purchases.onPurchasesUpdated(result(ITEM_ALREADY_OWNED), null);
        idleUntil(stop::isFinishing);
        assertEquals("t0", play.consumed);
        assertEndedAsFailed();
    }

    @Test
    public void itemUnavailableWithoutMentorEndsTheChallengeFree() throws Exception {
        // As an emptied mentor's code field leaves it.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Settings.KEY_MENTOR_YOUR_MENTORS_CODE, "").commit();
        // The stored mentor's code is the empty string written above, which counts as no mentor.
        StopActivity stop = openFromLockScreen();
        // The constructor swaps itself into the activity, so the reference needs no keeping. With
        // a null product, the query finds nothing.
        new Play(stop, null);
        goOnline();
        pay(stop);
        // Unlike billingAnswersEndWhereTheCodeSays, the unavailable item here closes the screen
        // and ends the challenge.
        idleUntil(stop::isFinishing);
        assertEquals(app.getString(R.string.billing_error_no_mentor), ShadowToast.getTextOfLatestToast());
        assertEndedAsFailed();
    }

    @Test
    public void mentorsUnlockCodeOfThePreviousHourStops() throws Exception {
        // The code field shows only because a mentor's code is stored before the screen opens.
        AppContext.settings().setYourMentorsCode("1015500000");
        StopActivity stop = openFromLockScreen();
        EditText code = stop.findViewById(R.id.mentor_code);
        assertEquals(View.VISIBLE, code.getVisibility());
        // The accepted code is the MD5 of the mentor's code followed by a UTC hour. For example,
        // at 14:20 UTC the hour one back formats as "...13". No button is pressed: setting the
        // text alone must end the challenge.
        code.setText(md5("1015500000" + utcHour(-1)));
        assertEndedAsFailed();
    }

    @Test
    public void supportCodeAppearsAfterElevenTapsAndStops() throws Exception {
        StopActivity stop = openFromLockScreen();
        // lr2 shows only after eleven clicks on lr1.
        for (int i = 0; i < 11; i++) stop.findViewById(R.id.lr1).performClick();
        EditText field = stop.findViewById(R.id.lr2);
        assertEquals(View.VISIBLE, field.getVisibility());
        // The code is built from local time to the minute, the SDK level, the device model and a
        // fixed suffix, all hashed with md5 below.
        String code = md5(new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) + Build.VERSION.SDK_INT + Build.MODEL + "11.43");
        field.setText(code);
        // An accepted support code is also written to the "lr" preferences under key "c".
        assertEquals(code, app.getSharedPreferences("lr", Context.MODE_PRIVATE).getString("c", null));
        assertEndedAsFailed();
    }

    /** Starts a challenge, shows its lock screen and presses "Done" there. */
    private StopActivity openFromLockScreen() {
        // Start id 1 goes to the first command, and assertEndedAsFailed continues with id 2.
        ChallengeService.start(app, Challenge.ChallengeType.E);
        service = Robolectric.buildService(ChallengeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().get(0).findViewById(R.id.stop).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(StopActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the returned activity already has its
        // billingClient and views bound.
        return Robolectric.buildActivity(StopActivity.class, intent).setup().get();
    }

    private static void pay(StopActivity stop) {
        stop.findViewById(R.id.stop).performClick();
        // Billing callbacks and toasts are posted to the main looper, so it is drained before the
        // caller checks the outcome.
        ShadowLooper.idleMainLooper();
    }

    private void goOnline() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network the internet capability, which moves the unavailable-item case
        // from no_network to billing_error or ending.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    private void assertNotEnded() {
        // This consumes the started-service queue, so a later assertEndedAsFailed sees only
        // intents sent after this call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) assertFalse(i.hasExtra(ChallengeService.EXTRA_FINISH));
        assertNotNull(AppContext.settings().getCurrentChallenge());
    }

    /** Hands the stop request to the service, which records the challenge as failed. */
    private void assertEndedAsFailed() {
        Intent finish = null;
        // The last started intent carrying EXTRA_FINISH wins. Every intent is drained either way.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) if (i.hasExtra(ChallengeService.EXTRA_FINISH)) finish = i;
        assertNotNull("stop requested", finish);
        // The same service instance handles the finish as start id 2, as the real system would
        // deliver it.
        service.withIntent(finish).startCommand(0, 2);
        assertNull(AppContext.settings().getCurrentChallenge());
        List<Challenge> done = AppContext.settings().getAchievements();
        // The ended challenge is appended to the achievements, so the last entry must carry result
        // F.
        assertEquals(Challenge.ChallengeResult.F, done.get(done.size() - 1).getChallengeResult());
        List<String> sent = new ArrayList<>();
        shadowOf(app).getBroadcastIntents().forEach(b -> sent.add(b.getAction()));
        // The failure broadcast and the widget update must both have been sent. Other broadcasts
        // may be present.
        assertTrue(sent.containsAll(List.of(ChallengeService.ACTION_DETOX_FAILED, "com.fenvalix.ddc.ACTION_WIDGET_UPDATE")));
    }

    /**
     * Formats the UTC hour shifted by the given number of hours. For example, -1 at 2:05 UTC gives
     * the hour 01 of that day, and the date rolls back when the hour crosses midnight.
     */
    public static String utcHour(int hours) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The L literal makes the product a long, so large hour offsets cannot overflow int.
        return f.format(new Date(System.currentTimeMillis() + hours * 3600_000L));
    }

    public static String md5(String s) throws Exception {
        // BigInteger with sign 1 reads the 16-byte digest as non-negative, and %032x pads it back
        // to 32 hex digits. A digest whose first byte is 0x0a would otherwise lose its leading
        // zero.
        return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** State 0 is purchased, 4 pending, as Play writes them. */
    static Purchase purchase(String product, int state) throws Exception {
        // Builds only the fields the code reads: product id, token and state. For example,
        // purchase("fee1", 4) gives token "t4" in state 4. The signature is left empty.
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseToken\":\"t" + state + "\",\"purchaseState\":" + state + "}", "");
    }

    /** Play once connected, in place of the screen's client; {@link #purchases}: the listener the screen gave it. */
    static class Play extends BillingClient {
        /**
         * The activity's own listener, taken from the real client before the swap. Tests call it
         * to deliver purchase updates.
         */
        final PurchasesUpdatedListener purchases;
        /**
         * Returned as a copy by each queryPurchasesAsync, so later edits by a test change only
         * future answers.
         */
        final List<Purchase> owned = new ArrayList<>();
        /**
         * Token of the last consumeAsync call, or null until one happens.
         */
        String consumed;
        final String product;
        boolean flowLaunched;
        /**
         * Counts queryPurchasesAsync calls, for example the pending recheck.
         */
        int queries;

        Play(StopActivity stop, String product) {
            this.product = product;
            // The real client must be read before it is replaced on the next line. Otherwise find
            // would search this stub and return null.
            purchases = find(stop.billingClient, 3);
            stop.billingClient = this;
        }

        /**
         * Searches the declared fields of the object's runtime class for a
         * PurchasesUpdatedListener, skipping primitives. It descends into field values whose class
         * comes from the billing library, at most depth levels deep, and returns the first
         * listener found, or null. Superclass fields are not searched.
         */
        private static PurchasesUpdatedListener find(Object o, int depth) {
            for (Field f : o.getClass().getDeclaredFields()) {
                Object v = f.getType().isPrimitive() ? null : ReflectionHelpers.getField(o, f.getName());
                if (v instanceof PurchasesUpdatedListener) return (PurchasesUpdatedListener) v;
                PurchasesUpdatedListener l = depth > 0 && v != null && v.getClass().getName().startsWith("com.android.billingclient") ? find(v, depth - 1) : null;
                if (l != null) return l;
            }
            return null;
        }

        @Override public boolean isReady() { return true; }
        /**
         * Connects at once on the caller's thread with code 0, so the activity goes straight on to
         * its query.
         */
        @Override public void startConnection(BillingClientStateListener l) { l.onBillingSetupFinished(result(0)); }
        @Override public void endConnection() { }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }

        @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
            List<ProductDetails> found = new ArrayList<>();
            // zza(): the library's accessors of the asked products and of a product's id
            if (((QueryProductDetailsParams.Product) params.zza().get(0)).zza().equals(product)) {
                found.add(ReflectionHelpers.callConstructor(ProductDetails.class, ReflectionHelpers.ClassParameter.from(String.class, "{\"productId\":\""
                        + product + "\",\"type\":\"inapp\"}")));
            }
            // The answer is delivered synchronously with code 0, whether the found list is empty
            // or holds one product.
            l.onProductDetailsResponse(result(0), QueryProductDetailsResult.create(found, Collections.emptyList()));
        }

        /**
         * Only records the launch and reports success. The purchase itself arrives when a test
         * calls purchases.
         */
        @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { flowLaunched = true; return result(0); }
        @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) { queries++; l.onQueryPurchasesResponse(result(0), new ArrayList<>(owned)); }
        /**
         * Records the token and reports success with it, which is what lets the activity end the
         * challenge.
         */
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { consumed = p.getPurchaseToken(); l.onConsumeResponse(result(0), p.getPurchaseToken()); }

        /**
         * The remaining abstract methods do nothing and return null. The flows under test do not
         * call them.
         */
        public BillingResult isFeatureSupported(String f) { return null; }
        public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return null; }
        public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return null; }
        public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return null; }
        public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
        public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
        public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
        public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { }
        public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
        public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
    }
}
