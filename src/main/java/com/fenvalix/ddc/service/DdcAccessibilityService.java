/*
 * Watches window events while a challenge is running and the service is not paused. Each event is
 * first checked against a list of browser packages: the address-bar text is read by view id and,
 * if it is a web URL, it is either blocked through settings or offered for adding through a view.
 * Past that check, split-screen, multi-window, launcher and system-UI windows send the user home
 * and show the challenge screen, while any other foreground package is broadcast within the app.
 * The static instance, set in onCreate and cleared in onDestroy, is how other code reaches the
 * service, and goHome acts only once a lock view has been supplied.
 */
package com.fenvalix.ddc.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Patterns;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.view.AddUrlBlockView;
import com.fenvalix.ddc.view.LockView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DdcAccessibilityService extends AccessibilityService {

    /**
     * Holds the running service, or null before onCreate and after onDestroy; getInstance and
     * isAccessibilityEnabled both read it.
     */
    private static DdcAccessibilityService instance;
    /**
     * Millisecond timestamp that other code can write; -1 means never set, and
     * networkShownRecently treats that as false.
     */
    public static long networkShown = -1;
    /**
     * Supplied from outside through setLockView; goHome does nothing while this is null.
     */
    private LockView lockView = null;
    /**
     * The add-url view that was shown last; a new one replaces it, and the previous one is hidden
     * first.
     */
    private AddUrlBlockView addUrlBlockView = null;

    private Handler handler;
    /**
     * While true, onAccessibilityEvent ignores every event.
     */
    private boolean paused = false;
    /**
     * Packages whose events skip the launcher, system-UI and foreground-broadcast handling; filled
     * once in onCreate.
     */
    private Set<String> whitelist = new HashSet<>();
    /**
     * Package of the default home activity, resolved in onCreate; it stays null if that lookup
     * throws.
     */
    private String launcherPkg;

    public static DdcAccessibilityService getInstance() {
        return instance;
    }



    public void setLockView(final LockView lockView) {
        this.lockView = lockView;
    }

    /**
     * True only within 3000 ms of networkShown; for example, with networkShown at 10000 it is true
     * at 12500 (2500 ms) and false at 13000.
     */
    public boolean networkShownRecently() {
        if (networkShown == -1) return false;
        return System.currentTimeMillis() - networkShown < 3000;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before the launcher lookup, so getInstance works even when
        // that lookup fails.
        instance = this;
        try {
            PackageManager packageManager = getPackageManager();
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            // resolveActivity can return null, and the resulting exception is caught below;
            // launcherPkg then stays null, and only the fixed launcher package name matches in
            // onAccessibilityEvent.
            launcherPkg = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
            Logger.logInfo("Accessibility: launcher " + launcherPkg);
        } catch (Exception e) {
            Logger.logSevere(e);
        }

        // The app's own package plus several input-method, store and services packages; typing in
        // a keyboard or using these never triggers a forced return home.
        whitelist.add("com.fenvalix.ddc");
        whitelist.add("com.google.android.inputmethod.latin");
        whitelist.add("com.touchtype.swiftkey");
        whitelist.add("com.sec.android.inputmethod");
        whitelist.add("com.samsung.android.honeyboard");
        whitelist.add("com.android.vending");
        whitelist.add("com.google.android.gms");

        // getSystemActions exists only from API 33; each action is logged, and a home action sets
        // hasGlobalHomeAction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for (AccessibilityNodeInfo.AccessibilityAction accessibilityAction : getSystemActions()) {
                if (accessibilityAction.getId() == GLOBAL_ACTION_HOME) {
                    hasGlobalHomeAction = true;
                }
                Logger.logInfo("System action " + accessibilityAction.getLabel());
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Logged so pause changes can be matched against the events that were skipped.
     */
    public void setPaused(boolean paused) {
        Logger.logInfo("Accessibility: SET PAUSED " + paused);
        this.paused = paused;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public LockView getLockView() {
        return lockView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.logInfo("DDC: Accessibility onDestroy() ");
        instance = null;
    }

    /**
     * Chooses how goHome leaves the current app: the global home action, or a started home intent.
     */
    public boolean hasGlobalHomeAction = true;

    /**
     * Package of the last event that was broadcast as foreground; system-UI events never update
     * it.
     */
    private String lastPackageName = null;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;

        // All work is gated on a running challenge and an unpaused service, and only on
        // window-state, windows and content-change events.
        if (ChallengeService.isRunning() && !isPaused()) {
            if ((event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                    || event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED
                    || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            ) {

                // The browser check runs before the text and package null checks, so it also sees
                // events with no text; a blocked URL ends handling here.
                if (checkBrowserUrlBlocked(event)) return;

                if (event.getText() == null) return;
                if (event.getPackageName() == null) return;

                // Split screen is tested before multi-window; each case sends the user home, shows
                // the challenge screen and stops.
                if (inSplitScreenMode(getWindows())) {
                    Logger.logInfo("Accessibility: SPLIT APPS ");
                    goHome();
                    ChallengeService.show(this);
                    return;
                }

                if (inMultiWindowMode(getWindows())) {
                    Logger.logInfo("Accessibility: MULTI APPS ");
                    goHome();
                    ChallengeService.show(this);
                    return;
                }

                // Events with an empty text list and events from whitelisted packages go no
                // further.
                if (!event.getText().isEmpty() && !whitelist.contains(event.getPackageName().toString())) {
                    // A launcher is either the fixed launcher package or the resolved launcherPkg.
                    // When the system launcher is allowed, the event is dropped. Otherwise the
                    // user is sent home only if hide-status is set. There is no return after that,
                    // so the launcher event continues below and is also broadcast as the
                    // foreground package.
                    if ("com.google.android.apps.nexuslauncher".equals(event.getPackageName().toString()) || (event.getPackageName().toString().equals(launcherPkg))) {
                        if (AppContext.settings().isAllowSystemLauncher()) {
                            Logger.logInfo("Accessibility: ignoring launcher");
                            return;
                        } else {
                            if (AppContext.settings().isHideStatus()) {
                                Logger.logInfo("Accessibility: RECENT APPS " + event.getPackageName());
                                goHome();
                                ChallengeService.show(this);
                            }
                        }
                    }

                    // System UI is handled only on API 31 and up. With hide-status set and no
                    // network screen in the last 3 s, windows on layer 2 or higher are left alone
                    // and lower layers send the user home. System-UI events are never broadcast as
                    // foreground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && "com.android.systemui".equals(event.getPackageName().toString())) {
                        if (AppContext.settings().isHideStatus() && !networkShownRecently()) {
                            if (event.getSource() != null && event.getSource().getWindow() != null &&
                                    event.getSource().getWindow().getLayer() >= 2) {
                                Logger.logInfo("Accessibility: SYSTEM UI - NOT hiding layer " + event.getSource().getWindow().getLayer());
                            } else {
                                Logger.logInfo("Accessibility: SYSTEM UI - hiding " + event.getPackageName());
                                goHome();
                                ChallengeService.show(this);
                            }
                        }

                    } else {
                        // Broadcast locally to the app's own package with the package, the event
                        // class name or null, and a timestamp 750 ms before now.
                        lastPackageName = event.getPackageName().toString();
                        Intent pushIntent = new Intent("com.fenvalix.ddc.APP_IN_FOREGROUND");
                        pushIntent.setPackage((getPackageName()));
                        pushIntent.putExtra("package", lastPackageName);
                        pushIntent.putExtra("activity", event.getClassName() == null ? null : event.getClassName().toString());
                        pushIntent.putExtra("ts", System.currentTimeMillis() - 750);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(pushIntent);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no lock view is set or when any of its three cloak states is active.
     * Otherwise it uses the global home action, or starts the home activity;
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
     */
    public void goHome() {
        Logger.logInfo("Accessibility: go home ");
        if (lockView != null && (!lockView.isCloakedBecausePhoneCall() && !lockView.isCloakTillScreenOn() && !lockView.isClokedTillUserPresent())) {
            if (hasGlobalHomeAction) {
                performGlobalAction(GLOBAL_ACTION_HOME);
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * A split-screen divider window means split screen. A null window list counts as not split.
     */
    private boolean inSplitScreenMode(List<AccessibilityWindowInfo> windows) {
        if (windows == null) return false;

        // Returns at the first divider found, without scanning the rest of the list.
        for (AccessibilityWindowInfo window : windows) {
            if (window.getType() == AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER) {
                Logger.logInfo("Accessibility SPLIT SCREEN!");
                return true;
            }
        }
        return false;
    }

    /**
     * Applies only on the three listed manufacturers and returns false on all others. Any window
     * of type -1 ends the check with false at once. Otherwise three or more application windows
     * count as multi-window, and every window is then logged.
     */
    private boolean inMultiWindowMode(List<AccessibilityWindowInfo> windows) {
        if (windows == null) return false;
        if (!Settings.isManufacturer("samsung") && !Settings.isManufacturer("oneplus") && !Settings.isManufacturer("infinix")) {
            return false;
        }
        int count = 0;
        boolean multi = false;
        for (AccessibilityWindowInfo window : windows) {
            if (window.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                count++;
            }
            if (window.getType() == -1) {
                Logger.logInfo("Accessibility window type -1 EXIT ");
                return false;
            }
        }

        // For example, windows of types [application, application, application] give count 3 and
        // true; [application, application, input method] gives 2 and false.
        if (count >= 3) {
            multi = true;
        }

        if (multi) {
            for (AccessibilityWindowInfo window : windows) {
                Logger.logInfo("Accessibility window type " + window.getType() + " C:" + window.getChildCount() + " L:" + window.getLayer() + " AF:" + window.isAccessibilityFocused() + " A:" + window.isActive());
            }
            Logger.logInfo("Accessibility POP-UP!");
        }

        return multi;
    }

    /**
     * Returns true only when the URL is blocked, after going home and broadcasting. It returns
     * false for non-browser packages, missing sources, text that is not a URL and allowed URLs,
     * including when the add-url view is shown.
     */
    public boolean checkBrowserUrlBlocked(AccessibilityEvent event) {
        if (event == null) return false;
        if (event.getPackageName() == null) return false;

        SupportedBrowserConfig browserConfig = null;
        String packageName = event.getPackageName().toString();
        // getSupportedBrowsers builds a fresh list on every call, and the first entry whose
        // package matches is the one used.
        for (SupportedBrowserConfig config : getSupportedBrowsers()) {
            if (config.packageName.equals(packageName)) {
                browserConfig = config;
                break;
            }
        }

        if (browserConfig != null) {

            // The source node is recycled right after captureUrl, so it must not be used after
            // that point.
            AccessibilityNodeInfo parentNodeInfo = event.getSource();
            if (parentNodeInfo == null) {
                return false;
            }

            String capturedUrl = captureUrl(parentNodeInfo, browserConfig);
            parentNodeInfo.recycle();
            if (capturedUrl == null) {
                return false;
            }
            // Only text that matches Patterns.WEB_URL is acted on; search terms typed into the bar
            // fall through to false.
            if (Patterns.WEB_URL.matcher(capturedUrl).matches()) {
                Logger.logInfo("Accessibility: url " + capturedUrl);
                String url = capturedUrl;
                // url keeps the part before the first slash when that slash is past index 0;
                // "example.com/a/b" gives "example.com", and text with no slash stays whole.
                // checkUrlAllowed is given the full text, while url drives the allowed list and
                // the add-url view.
                int idx = capturedUrl.indexOf("/");
                if (idx > 0) {
                    url = capturedUrl.substring(0, idx);
                }
                Logger.logInfo("Accessibility: relevant url " + url);
                if (!AppContext.settings().checkUrlAllowed(capturedUrl)) {
                    goHome();
                    // Two broadcasts carry the same BLOCKED_URL-prefixed package value,
                    // timestamped 750 ms before now and 1000 ms after now.
                    Intent pushIntent = new Intent("com.fenvalix.ddc.APP_IN_FOREGROUND");
                    pushIntent.setPackage((getPackageName()));
                    pushIntent.putExtra("package", "BLOCKED_URL" + capturedUrl);
                    pushIntent.putExtra("ts", System.currentTimeMillis() - 750);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(pushIntent);

                    pushIntent = new Intent("com.fenvalix.ddc.APP_IN_FOREGROUND");
                    pushIntent.setPackage((getPackageName()));
                    pushIntent.putExtra("package", "BLOCKED_URL" + capturedUrl);
                    pushIntent.putExtra("ts", System.currentTimeMillis() + 1000);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(pushIntent);

                    return true;
                } else {
                    // The add-url view is not shown again when its last url equals this host or
                    // when the host is already in the allowed URLs.
                    if (addUrlBlockView != null && addUrlBlockView.getLastUrl() != null && (addUrlBlockView.getLastUrl().equals(url) || Settings.getAllowedUrls().contains(url))) {
                        return false;
                    }
                    Logger.logInfo("Allow websites adding " + AppContext.settings().isBlockedUrlAllowAdding());
                    // When adding is allowed, any earlier view is hidden before a new one is
                    // created and shown for the host; the event still returns false.
                    if (AppContext.settings().isBlockedUrlAllowAdding()) {
                        if (addUrlBlockView != null) {
                            addUrlBlockView.hide();
                        }
                        addUrlBlockView = new AddUrlBlockView(this);
                        addUrlBlockView.show(url);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onInterrupt() {
        Logger.logInfo("Accessibility: onInterrupt");
    }


    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }

    /**
     * Returns the text of the first node that matches the configured address-bar id, or null when
     * there is no node, no match or no text.
     */
    private String captureUrl(AccessibilityNodeInfo info, SupportedBrowserConfig config) {
        if (info == null) {
            return null;
        }

        // Some browsers list several comma-separated ids: each is tried in turn.
        if (config.addressBarId.contains(",")) {
            for (String barId : config.addressBarId.split(",")) {
                // Each comma part, after trimming, is tried as its own single-id config under the
                // same package; for example, "am,an" tries "am" and then "an".
                String capturedUrl = captureUrl(info, new SupportedBrowserConfig(config.packageName, barId.trim()));
                if (capturedUrl != null) return capturedUrl;
            }
            return null;
        }

        String id = config.addressBarId;

        // A bare id is qualified with the entry's own package; for example, "url_bar" under
        // package p becomes "p:id/url_bar". Ids that already contain ":id/" are used as written,
        // so an entry can look for a view id declared under another package.
        if (!id.contains(":id/")) {
            id = config.packageName + ":id/" + config.addressBarId;
        }

        // Only the first matching node is read, and it is recycled before the text is returned; a
        // node with null text yields null.
        List<AccessibilityNodeInfo> nodes = info.findAccessibilityNodeInfosByViewId(id);
        if (nodes != null && nodes.size() > 0) {
            AccessibilityNodeInfo node = nodes.get(0);
            String capturedUrl = null;
            if (node.getText() != null) {
                capturedUrl = node.getText().toString();
            }
            node.recycle();

            return capturedUrl;
        }
        return null;

    }

    /**
     * True from onCreate until onDestroy, because it only checks the static instance.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        return instance != null;
    }


    /**
     * Pairs a package with the view id of its address bar. The id can be bare, fully qualified
     * with ":id/", or a comma-separated list of either.
     */
    private static class SupportedBrowserConfig {

        public SupportedBrowserConfig(String packageName, String addressBarId) {
            this.packageName = packageName;
            this.addressBarId = addressBarId;
        }

        public String packageName;
        public String addressBarId;

    }

    /**
     * Built anew on each call. Order matters because checkBrowserUrlBlocked stops at the first
     * entry whose package matches, so for a package listed twice only the earlier entry is used.
     */
    private static List<SupportedBrowserConfig> getSupportedBrowsers() {
        List<SupportedBrowserConfig> browsers = new ArrayList<>();
        browsers.add(new SupportedBrowserConfig("com.facebook.lite", "com.android.chrome:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.facebook.mlite", "com.android.chrome:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.facebook.katana", "com.android.chrome:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.facebook.orca", "com.android.chrome:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.android.vending", "com.android.chrome:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.fenvalix.ddc", "com.android.chrome:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.android.chrome", "com.android.chrome:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.android.chrome.beta", "com.android.chrome:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.android.chrome.canary", "com.android.chrome:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.android.chrome.dev", "com.android.chrome:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("org.mozilla.firefox", "org.mozilla.firefox:id/mozac_browser_toolbar_url_view"));
        browsers.add(new SupportedBrowserConfig("org.mozilla.firefox_beta", "org.mozilla.firefox:id/mozac_browser_toolbar_url_view"));
        browsers.add(new SupportedBrowserConfig("com.opera.browser", "com.opera.browser:id/url_field"));
        browsers.add(new SupportedBrowserConfig("com.opera.browser.beta", "com.opera.browser:id/url_field"));
        browsers.add(new SupportedBrowserConfig("com.opera.mini.native", "com.opera.mini.native:id/url_field"));
        browsers.add(new SupportedBrowserConfig("com.opera.mini.native.beta", "com.opera.mini.native:id/url_field"));
        browsers.add(new SupportedBrowserConfig("com.duckduckgo.mobile.android", "com.duckduckgo.mobile.android:id/omnibarTextInput"));
        browsers.add(new SupportedBrowserConfig("com.brave.browser", "com.brave.browser:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.brave.browser_beta", "com.brave.browser:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.brave.browser_default", "com.brave.browser:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.brave.browser_dev", "com.brave.browser:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.brave.browser_nightly", "com.brave.browser:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("com.microsoft.emmx", "com.microsoft.emmx:id/url_bar"));
        browsers.add(new SupportedBrowserConfig("alook.browser", "search_fragment_input_view"));
        browsers.add(new SupportedBrowserConfig("alook.browser.google", "search_fragment_input_view"));
        browsers.add(new SupportedBrowserConfig("app.vanadium.browser", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.amazon.cloud9", "url"));
        browsers.add(new SupportedBrowserConfig("com.android.browser", "url"));
        browsers.add(new SupportedBrowserConfig("com.android.vending", "url"));
        browsers.add(new SupportedBrowserConfig("com.fenvalix.ddc", "url"));
        browsers.add(new SupportedBrowserConfig("com.avast.android.secure.browser", "editor"));
        browsers.add(new SupportedBrowserConfig("com.avg.android.secure.browser", "editor"));
        browsers.add(new SupportedBrowserConfig("com.brave.browser", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.brave.browser_beta", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.brave.browser_default", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.brave.browser_dev", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.brave.browser_nightly", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.cookiegames.smartcookie", "search"));
        browsers.add(new SupportedBrowserConfig("com.cookiejarapps.android.smartcookieweb", "mozac_browser_toolbar_url_view"));
        browsers.add(new SupportedBrowserConfig("com.ecosia.android", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.google.android.apps.chrome", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.google.android.apps.chrome_dev", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.iode.firefox", "mozac_browser_toolbar_url_view"));
        browsers.add(new SupportedBrowserConfig("com.jamal2367.styx", "search"));
        browsers.add(new SupportedBrowserConfig("com.kiwibrowser.browser", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.kiwibrowser.browser.dev", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.microsoft.emmx", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.microsoft.emmx.beta", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.microsoft.emmx.canary", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.microsoft.emmx.dev", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.mmbox.browser", "search_box"));
        browsers.add(new SupportedBrowserConfig("com.mmbox.xbrowser", "search_box"));
        browsers.add(new SupportedBrowserConfig("com.mycompany.app.soulbrowser", "edit_text"));
        browsers.add(new SupportedBrowserConfig("com.naver.whale", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.neeva.app", "full_url_text_view"));
        browsers.add(new SupportedBrowserConfig("com.opera.gx", "addressbarEdit"));
        browsers.add(new SupportedBrowserConfig("com.opera.touch", "addressbarEdit"));
        browsers.add(new SupportedBrowserConfig("com.qflair.browserq", "url"));
        browsers.add(new SupportedBrowserConfig("com.qwant.liberty", "mozac_browser_toolbar_url_view,url_bar_title"));
        browsers.add(new SupportedBrowserConfig("com.rainsee.create", "search_box"));
        browsers.add(new SupportedBrowserConfig("com.sec.android.app.sbrowser", "location_bar_edit_text"));
        browsers.add(new SupportedBrowserConfig("com.sec.android.app.sbrowser.beta", "location_bar_edit_text"));
        browsers.add(new SupportedBrowserConfig("com.stoutner.privacybrowser.free", "url_edittext"));
        browsers.add(new SupportedBrowserConfig("com.stoutner.privacybrowser.standard", "url_edittext"));
        browsers.add(new SupportedBrowserConfig("com.vivaldi.browser", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.vivaldi.browser.snapshot", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.vivaldi.browser.sopranos", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.yjllq.internet", "search_box"));
        browsers.add(new SupportedBrowserConfig("com.yjllq.kito", "search_box"));
        browsers.add(new SupportedBrowserConfig("com.yujian.ResideMenuDemo", "search_box"));
        browsers.add(new SupportedBrowserConfig("com.z28j.feel", "g2"));
        browsers.add(new SupportedBrowserConfig("idm.internet.download.manager", "search"));
        browsers.add(new SupportedBrowserConfig("idm.internet.download.manager.adm.lite", "search"));
        browsers.add(new SupportedBrowserConfig("idm.internet.download.manager.plus", "search"));
        browsers.add(new SupportedBrowserConfig("io.github.forkmaintainers.iceraven", "mozac_browser_toolbar_url_view"));
        browsers.add(new SupportedBrowserConfig("mark.via", "am,an"));
        browsers.add(new SupportedBrowserConfig("mark.via.gp", "as"));
        browsers.add(new SupportedBrowserConfig("net.dezor.browser", "url_bar"));
        browsers.add(new SupportedBrowserConfig("net.slions.fulguris.full.download", "search"));
        browsers.add(new SupportedBrowserConfig("net.slions.fulguris.full.download.debug", "search"));
        browsers.add(new SupportedBrowserConfig("net.slions.fulguris.full.playstore", "search"));
        browsers.add(new SupportedBrowserConfig("net.slions.fulguris.full.playstore.debug", "search"));
        browsers.add(new SupportedBrowserConfig("org.adblockplus.browser", "url_bar,url_bar_title"));
        browsers.add(new SupportedBrowserConfig("org.adblockplus.browser.beta", "url_bar,url_bar_title"));
        browsers.add(new SupportedBrowserConfig("org.bromite.bromite", "url_bar"));
        browsers.add(new SupportedBrowserConfig("org.bromite.chromium", "url_bar"));
        browsers.add(new SupportedBrowserConfig("org.chromium.chrome", "url_bar"));
        browsers.add(new SupportedBrowserConfig("org.codeaurora.swe.browser", "url_bar"));
        browsers.add(new SupportedBrowserConfig("org.gnu.icecat", "url_bar_title,mozac_browser_toolbar_url_view"));
        browsers.add(new SupportedBrowserConfig("org.mozilla.fenix", "mozac_browser_toolbar_url_view"));
        browsers.add(new SupportedBrowserConfig("org.mozilla.fenix.nightly", "mozac_browser_toolbar_url_view"));
        browsers.add(new SupportedBrowserConfig("org.mozilla.fennec_aurora", "mozac_browser_toolbar_url_view,url_bar_title"));
        browsers.add(new SupportedBrowserConfig("org.mozilla.fennec_fdroid", "mozac_browser_toolbar_url_view,url_bar_title"));
        browsers.add(new SupportedBrowserConfig("org.mozilla.focus", "mozac_browser_toolbar_url_view,display_url"));
        browsers.add(new SupportedBrowserConfig("org.mozilla.focus.beta", "mozac_browser_toolbar_url_view,display_url"));
        browsers.add(new SupportedBrowserConfig("org.mozilla.focus.nightly", "mozac_browser_toolbar_url_view,display_url"));
        browsers.add(new SupportedBrowserConfig("org.mozilla.klar", "mozac_browser_toolbar_url_view,display_url"));
        browsers.add(new SupportedBrowserConfig("org.mozilla.reference.browser", "mozac_browser_toolbar_url_view"));
        browsers.add(new SupportedBrowserConfig("org.mozilla.rocket", "display_url"));
        browsers.add(new SupportedBrowserConfig("org.torproject.torbrowser", "mozac_browser_toolbar_url_view,url_bar_title"));
        browsers.add(new SupportedBrowserConfig("org.torproject.torbrowser_alpha", "mozac_browser_toolbar_url_view,url_bar_title"));
        browsers.add(new SupportedBrowserConfig("org.ungoogled.chromium.extensions.stable", "url_bar"));
        browsers.add(new SupportedBrowserConfig("org.ungoogled.chromium.stable", "url_bar"));
        browsers.add(new SupportedBrowserConfig("us.spotco.fennec_dos", "mozac_browser_toolbar_url_view,url_bar_title"));
        browsers.add(new SupportedBrowserConfig("acr.browser.barebones", "search"));
        browsers.add(new SupportedBrowserConfig("acr.browser.lightning", "search"));
        browsers.add(new SupportedBrowserConfig("com.feedback.browser.wjbrowser", "addressbar_url"));
        browsers.add(new SupportedBrowserConfig("com.ghostery.android.ghostery", "search_field"));
        browsers.add(new SupportedBrowserConfig("com.htc.sense.browser", "title"));
        browsers.add(new SupportedBrowserConfig("com.jerky.browser2", "enterUrl"));
        browsers.add(new SupportedBrowserConfig("com.ksmobile.cb", "address_bar_edit_text"));
        browsers.add(new SupportedBrowserConfig("com.lemurbrowser.exts", "url_bar"));
        browsers.add(new SupportedBrowserConfig("com.linkbubble.playstore", "url_text"));
        browsers.add(new SupportedBrowserConfig("com.mx.browser", "address_editor_with_progress"));
        browsers.add(new SupportedBrowserConfig("com.mx.browser.tablet", "address_editor_with_progress"));
        browsers.add(new SupportedBrowserConfig("com.nubelacorp.javelin", "enterUrl"));
        browsers.add(new SupportedBrowserConfig("jp.co.fenrir.android.sleipnir", "url_text"));
        browsers.add(new SupportedBrowserConfig("jp.co.fenrir.android.sleipnir_black", "url_text"));
        browsers.add(new SupportedBrowserConfig("jp.co.fenrir.android.sleipnir_test", "url_text"));
        browsers.add(new SupportedBrowserConfig("mobi.mgeek.TunnyBrowser", "title"));
        browsers.add(new SupportedBrowserConfig("org.iron.srware", "url_bar"));
        return browsers;
    }

}
