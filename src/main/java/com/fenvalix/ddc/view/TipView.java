/*
 * Full-screen overlay that rotates through to-do tips and counts down the current challenge's
 * remaining minutes. show() attaches it and starts a one-second loop on the Handler; hide()
 * detaches it and stops the loop. pause() and resume() only toggle the root's visibility and leave
 * the loop running. Each tick adjusts the title for small landscape screens, moves to the next tip
 * every 20 ticks, and refreshes the countdown and, below Android O, a clock text. Text changes run
 * through out and in animations, with the new text set when the outgoing animation ends.
 */
package com.fenvalix.ddc.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.common.util.RandUtil;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.util.DateUtil;

public class TipView extends LinearLayout {

    /**
     * Guards show() and hide() so the window is added and removed once each.
     */
    private boolean shown = false;

    private WindowManager windowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private Handler handler = new Handler();
    /**
     * Tick count for UpdateRunnable. It starts at 1, so the first tip change comes on the 20th
     * tick, about 19 seconds after show(), because the first tick runs at once. Tapping a tip
     * resets it.
     */
    private int counter = 1;
    /**
     * Index into tips. Past the end, and with at least one achievement, a random tip is picked
     * instead; without one, the index wraps around to the first tip.
     */
    private int tipCounter = 0;
    /**
     * The achievement count is read once in the constructor; later achievements are not seen by
     * this view.
     */
    private int challengeCount = 0;
    private UpdateRunnable updateRunnable = new UpdateRunnable();
    private TextView tipText;
    private TextView timeText;
    private TextView clockText;
    private Animation show;
    private Animation hide;
    private Animation showClock;
    private Animation hideClock;

    private boolean hideNotifications;

    private String[] tips;

    public TipView(Context context) {
        super(context, null, 0, R.style.DDCThemeDialog);

        LayoutInflater.from(context).inflate(R.layout.tip_view, this);

        setLayoutParamsShown();

        hide = AnimationUtils.loadAnimation(context, R.anim.hide_up);
        show = AnimationUtils.loadAnimation(context, R.anim.show_up);
        hideClock = AnimationUtils.loadAnimation(context, R.anim.alpha_out);
        showClock = AnimationUtils.loadAnimation(context, R.anim.alpha_in);

        challengeCount = AppContext.settings().getAchievements().size();
        hideNotifications = AppContext.settings().isHideNotifications();
        tips = AppContext.settings().getTodoTips();

        tipText = (TextView) findViewById(R.id.tip);
        // Tapping skips to the next tip at once and restarts the 20-tick wait.
        tipText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                counter = 1;
                tipCounter++;
                updateTip();
            }
        });

        timeText = (TextView) findViewById(R.id.time);
        clockText = (TextView) findViewById(R.id.clock);
    }

    private void updateTexts() {
        Challenge current = AppContext.settings().getCurrentChallenge();

        if (current != null) {

            if (clockText != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                String timeString = DateUtil.formatTime(getContext(), System.currentTimeMillis());
                clockText.setText(timeString);
            }

            long remainingTime = current.getChallengeRemainingTime();
            // Zero or negative remaining time clears the countdown.
            if (remainingTime <= 0) {
                timeText.setText("");
            } else {
                // Long division truncates to whole minutes before one is added: 90,000 ms gives 1
                // + 1 = 2, 59,999 ms gives 0 + 1 = 1, and exactly 60,000 ms gives 2.
                final String newText = DateUtil.formatMinutesPositive(Math.round((remainingTime / 60000)) + 1);
                // Animates only when the text changes, so ticks with the same minute value cause
                // no fade.
                if (!timeText.getText().equals(newText)) {
                    // The old value stays visible until the fade-out ends, and then the new one
                    // fades in. Setting the listener again on each change means the latest text is
                    // the one applied.
                    hideClock.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            timeText.setText(newText);
                            timeText.startAnimation(showClock);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    timeText.startAnimation(hideClock);
                }
            }
        }

    }

    private void setLayoutParamsShown() {
        // The not-focusable and not-touchable flags let input pass through to what lies
        // underneath. Before Android O the type is TYPE_SYSTEM_OVERLAY.
        mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * Hides the content without detaching the window; the update loop keeps running.
     */
    public void pause() {
        findViewById(R.id.root).setVisibility(View.GONE);
    }
    public void resume() {
        findViewById(R.id.root).setVisibility(View.VISIBLE);
    }

    private void updateTip() {

        // The listener is attached before the outgoing animation starts, because the next tip is
        // chosen and shown only when that animation ends.
        hide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                CharSequence current = tipText.getText();
                String next = null;
                int tries = 0;
                // Picks again, at most ten times, until the tip differs from the one on screen.
                do {
                    // With three tips, tipCounter 4 and no achievements, the index is 4 % 3 = 1.
                    // That modulo form returns the same tip on every retry, so only the random
                    // form gains from retrying. With no achievements, an empty tips array makes %
                    // throw, and the catch logs it.
                    next = String.valueOf(tipCounter >= tips.length && challengeCount >= 1 ? tips[RandUtil.range(0, tips.length - 1)] : tips[tipCounter % tips.length]);
                } while (next.equals(current) && ++tries < 10);
                tipText.setText(next);
                    tipText.startAnimation(show);

                } catch (Exception e) { Logger.logSevere(e); }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        tipText.startAnimation(hide);

    }

    public synchronized void show() {
        if (!shown) {
            Logger.logInfo("Showing");
            // Uses the application context's window manager. addView is not guarded, so a failure
            // propagates and shown stays false.
            windowManager = (WindowManager)super.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(this, mLayoutParams);
            shown = true;

            // The first tick runs immediately; each tick then reschedules itself until hide()
            // removes the callback.
            handler.post(updateRunnable);

        }
    }
    public synchronized void hide() {
        if (shown) {
            Logger.logInfo("Hiding");
            windowManager.removeView(this);
            shown = false;
            handler.removeCallbacks(updateRunnable);
        }
    }

    private class UpdateRunnable implements Runnable {
        @Override
        public void run() {

            // In landscape, small and normal screen layouts hide the title; portrait, large and
            // xlarge layouts show it.
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                findViewById(R.id.title).setVisibility(GONE);
            } else {
               findViewById(R.id.title).setVisibility(VISIBLE);
            }

            // With ticks 1000 ms apart, every 20th tick advances the tip.
            if (counter % 20 == 0) {
                tipCounter++;
                updateTip();
            }
            counter++;

            updateTexts();
            handler.postDelayed(updateRunnable, 1000);
        }
    }
}
