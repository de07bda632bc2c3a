/*
 * Full-screen overlay that asks the user whether a URL should be allowed or blocked. show()
 * attaches the view to the window manager and wires the two buttons to record the decision in the
 * settings. A Handler hides the overlay 3000 ms later unless hide() or stopUpdate() runs first.
 * The overlay type depends on whether the view was built from the accessibility service, and an
 * ordinary overlay type is tried if attaching fails. The shown flag and lastUrl prevent double
 * attachment and prevent asking twice in a row about the same URL.
 */
package com.fenvalix.ddc.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.service.DdcAccessibilityService;

public class AddUrlBlockView extends RelativeLayout {

    /**
     * True only while the view is attached; show() and hide() check it so that add and remove each
     * happen once.
     */
    private boolean shown = false;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the auto-hide runs on
     * that thread.
     */
    private Handler handler = new Handler();
    private UpdateRunnable updateRunnable = new UpdateRunnable();
    /**
     * The most recent URL offered; it is kept after hide() so the same URL is not offered again
     * straight away.
     */
    private String lastUrl = null;

    public AddUrlBlockView(Context context) {
        super(context, null, 0, R.style.DDCThemeDialog);
        LayoutInflater.from(context).inflate(R.layout.add_url_block_view, this);
        Logger.logInfo("DDC: add block view onCreate() " + context);

        setLayoutParamsShown();

    }

    /**
     * Accessibility overlays belong to an accessibility service, so the type depends on which
     * context built the view.
     */
    private boolean isAccessibility() {
        return getContext() instanceof DdcAccessibilityService;
    }

    private int getOverlayType() {
        return getOverlayType(isAccessibility());
    }

    /**
     * Without accessibility, Android O and later use TYPE_APPLICATION_OVERLAY, since apps can no
     * longer use TYPE_SYSTEM_ALERT there; earlier versions use TYPE_SYSTEM_ALERT.
     */
    private int getOverlayType(boolean accessibility) {
        Logger.logInfo("DDC: AddBlockView().getOverlayType accessibility " + accessibility + " isA " + isAccessibility());
        if (accessibility) return WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }

    private void setLayoutParamsShown() {
        // MATCH_PARENT in both directions plus FLAG_LAYOUT_IN_SCREEN makes the prompt cover the
        // whole screen. No not-focusable or not-touchable flag is set, so the buttons receive
        // taps.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                getOverlayType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public synchronized void show(String url) {
        Logger.logInfo("AddBlockView: show() " + url + " != " + lastUrl);
        // Nothing happens if the view is already shown, if url equals the last one offered, or if
        // the user already allowed it. url must be non-null, because equals is called on it.
        if (!shown && ( !url.equals(lastUrl)) && ( ! Settings.getAllowedUrls().contains(url) ) ) {
            Logger.logInfo("AddBlockView: show() " + url);

            windowManager = (WindowManager)super.getContext().getSystemService(Context.WINDOW_SERVICE);
            // Removing the view first clears any stale attachment; the error thrown when the view
            // is not attached is ignored.
            try {
                windowManager.removeView(this);
            } catch (Exception e) {
                // ignore
            }
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                // The fallback keeps the old flags and alpha but forces the non-accessibility
                // type. The replaced layoutParams are also used by later calls.
                float alpha = layoutParams.alpha;
                int flags = layoutParams.flags;
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                getOverlayType(false),
                                flags,
                                PixelFormat.TRANSLUCENT);
                layoutParams.alpha = alpha;
                Logger.logInfo("AddBlockView: show() failed doing fallback without accessibility");
                try {
                    windowManager.removeView(this);
                } catch (Exception e1) {
                    // ignore
                }
                try {
                    windowManager.addView(this, layoutParams);
                } catch (Exception e2) {
                    Logger.logSevere(e);
                    // If both attempts fail, no state changes: shown and lastUrl stay as they
                    // were, so a later show() for the same URL can try again.
                    return;
                }
                Logger.logSevere(e);

            }

            shown = true;

            TextView textView = (TextView) findViewById(R.id.add_block_text);
            textView.setText(url);

            // The listeners are reset on every show so they capture this call's url. Each one
            // hides the prompt before saving the choice.
            findViewById(R.id.allow).setOnClickListener(v -> {
                hide();
                Settings.getAllowedUrls().add(url);
            });
            findViewById(R.id.block).setOnClickListener(v -> {
                hide();
                AppContext.settings().addBlockedUrl(url);
            });

            // Replaces any pending auto-hide, so the 3000 ms countdown starts from this show.
            lastUrl = url;
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, 3000);
            
        }
    }

    /**
     * Cancels only the auto-hide; the view stays attached until hide() is called.
     */
    public synchronized void stopUpdate() {
            handler.removeCallbacks(updateRunnable);
    }

    public synchronized void hide() {
        if (shown) {
        
            Logger.logInfo("AddBlockView: show()");

            try {
                windowManager.removeView(this);
            } catch (Exception e) {
                // ignore
            }
            shown = false;

            // Drops the pending auto-hide so that a later show() is not cut short by the old
            // timer.
            handler.removeCallbacks(updateRunnable);
        }
    }

    /**
     * Posted by show() to dismiss the prompt when the user does not answer in time.
     */
    private class UpdateRunnable implements Runnable {
        @Override
        public void run() {
            hide();
        }

    }

}
