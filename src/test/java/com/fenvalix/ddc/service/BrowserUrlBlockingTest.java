/*
 * Tests how DdcAccessibilityService handles browser address bars during a challenge. setUp marks
 * ChallengeService as running, creates the service, builds a LockView on it, and records the
 * package extra of every local APP_IN_FOREGROUND broadcast. show() feeds a window-content event
 * whose source tree holds one address-bar node. The tests then check the global actions, the
 * overlay views in the window manager shadow, the stored blocked URLs and the recorded broadcasts.
 * ShadowNodeSearch supplies the view-id search over the node tree built here.
 */
package com.fenvalix.ddc.service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.view.AddUrlBlockView;
import com.fenvalix.ddc.view.LockView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Website blocking in other browsers: the accessibility service reads the browser's address bar
 * from the window's nodes, Settings decides, and a blocked page sends the user home while an
 * allowed one offers to block it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserUrlBlockingTest.ShadowNodeSearch.class)
public class BrowserUrlBlockingTest {

    /** Finds nodes by view id in the node's own subtree, as the system does over its connection. */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowNodeSearch extends ShadowAccessibilityNodeInfo {
        /**
         * The node whose children are walked.
         */
        @RealObject
        private AccessibilityNodeInfo real;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            // Depth first: each matching child is added before its own subtree is searched, so the
            // results come in pre-order. The recursive call goes through this shadow again.
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            for (int i = 0; i < real.getChildCount(); i++) {
                AccessibilityNodeInfo child = real.getChild(i);
                if (viewId.equals(child.getViewIdResourceName())) {
                    found.add(child);
                }
                found.addAll(child.findAccessibilityNodeInfosByViewId(viewId));
            }
            return found;
        }
    }

    private Settings settings;
    private ServiceController<DdcAccessibilityService> controller;
    private DdcAccessibilityService service;
    private final List<String> foreground = new ArrayList<>();

    @Before
    public void setUp() {
        settings = TestApp.fresh().getSettings();
        // The static flag is replaced by reflection so the service behaves as during a challenge.
        ReflectionHelpers.setStaticField(ChallengeService.class, "running", new AtomicBoolean(true));
        controller = Robolectric.buildService(DdcAccessibilityService.class);
        service = controller.get();
        // Set before create(), so the service is created with an empty list of system actions.
        shadowOf((AccessibilityService) service).setSystemActions(Collections.emptyList());
        controller.create();
        new LockView(service);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Packages are recorded in arrival order.
                foreground.add(intent.getStringExtra("package"));
            }
        }, new IntentFilter("com.fenvalix.ddc.APP_IN_FOREGROUND"));
    }

    @After
    public void tearDown() {
        // Destroying the service ends each test's service instance.
        controller.destroy();
    }

    @Test
    public void blockedPageInABrowserSendsTheUserHomeAndShowsTheLock() {
        show("org.mozilla.firefox", "org.mozilla.firefox:id/mozac_browser_toolbar_url_view", "m.Facebook.com/home");
        // The address counts as blocked with the settings fresh() leaves, so exactly one HOME
        // action is performed.
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf((AccessibilityService) service).getGlobalActionsPerformed());
        assertEquals(2, foreground.size());
        // Two foreground broadcasts are sent; the first carries BLOCKED_URL followed by the
        // address exactly as read from the bar.
        assertEquals("BLOCKED_URLm.Facebook.com/home", foreground.get(0));
    }

    @Test
    public void allowedPageOffersToBlockItsSiteOrToStopAsking() {
        // Focus lists two address-bar ids; the second one holds the address here.
        show("org.mozilla.focus", "org.mozilla.focus:id/display_url", "example.org/page");
        assertTrue(shadowOf((AccessibilityService) service).getGlobalActionsPerformed().isEmpty());
        AddUrlBlockView prompt = prompt();
        // The prompt offers only the host; the path is dropped.
        assertEquals("example.org", ((android.widget.TextView) prompt.findViewById(R.id.add_block_text)).getText().toString());
        prompt.findViewById(R.id.block).performClick();
        // Block appends the host as its own line to the blocked list and removes the prompt.
        assertTrue(settings.getDetoxBrowserBlockedUrls().endsWith("\nexample.org\n"));
        assertEquals(0, views().size());

        show("com.android.chrome", "com.android.chrome:id/url_bar", "news.test/today");
        // Allow stops the prompts for that host: the next page on news.test adds no view and sends
        // no broadcast.
        prompt().findViewById(R.id.allow).performClick();
        show("com.android.chrome", "com.android.chrome:id/url_bar", "news.test/tomorrow");
        assertEquals(0, views().size());
        // Allowed pages never sent a foreground broadcast.
        assertTrue(foreground.isEmpty());
    }

    /** A window-content event of a browser whose window holds an address bar with the given id and text. */
    private void show(String browser, String barId, String address) {
        AccessibilityNodeInfo bar = AccessibilityNodeInfo.obtain();
        bar.setViewIdResourceName(barId);
        bar.setText(address);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        ((ShadowAccessibilityNodeInfo) Shadow.extract(root)).addChild(bar);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(browser);
        // The event's source is the root, so the service must search down to find the bar.
        shadowOf(event).setSourceNode(root);
        service.onAccessibilityEvent(event);
        // Idling runs posted work such as adding or removing overlay views.
        ShadowLooper.idleMainLooper();
    }

    private List<View> views() {
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        // Overlay views the service has added and not yet removed.
        return windows.getViews();
    }

    private AddUrlBlockView prompt() {
        // Exactly one overlay must be showing: the prompt.
        assertEquals(1, views().size());
        return (AddUrlBlockView) views().get(0);
    }
}
