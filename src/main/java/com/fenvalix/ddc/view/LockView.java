/*
 * Shows a full-screen overlay through the WindowManager while a challenge runs, with the remaining
 * time, rotating tips, an emergency pause button and a grid of allowed apps that can be launched
 * or removed. The constructor reads settings, builds the window parameters and inflates the layout
 * through initViews; initWhitelist builds the app grid, and show() attaches the view and starts
 * UpdateRunnable. That runnable reposts itself every 500 ms to redraw the clock, rotate tips,
 * re-inflate on rotation, cloak during incoming calls, count down a pause and collapse the status
 * bar. The shared layoutParams field is read by show(), so pause, cloak, uncloak and resume
 * replace it first and then re-attach the view with hide() and show(). When the device is locked
 * and the view runs inside the accessibility service, launching an app or finishing cloaks the
 * view and waits for ACTION_USER_PRESENT.
 */
package com.fenvalix.ddc.view;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.common.util.ActivityUtils;
import com.fenvalix.common.util.ColorUtil;
import com.fenvalix.common.util.RandUtil;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.activity.LauncherActivity;
import com.fenvalix.ddc.activity.MainActivity;
import com.fenvalix.ddc.activity.PhoneSettingsActivity;
import com.fenvalix.ddc.activity.StopActivity;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.model.App;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.schedules.ScheduleActivity;
import com.fenvalix.ddc.service.ChallengeService;
import com.fenvalix.ddc.service.DdcAccessibilityService;
import com.fenvalix.ddc.ui.FlowLayout;
import com.fenvalix.ddc.ui.TileDrawable;
import com.fenvalix.ddc.util.DateUtil;
import com.fenvalix.ddc.util.PendingIntentBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LockView extends LinearLayout {
    /**
     * Starts at 5 minutes (300000 ms) and the constructor overwrites it from the emergency
     * duration setting; pause() adds it to the current time, and getEmergencyUseText divides it by
     * 60000 to show whole minutes.
     */
    public long emergencyTimeout = 5 * 60 * 1000L;
    private Intent networkIntent;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Holds only fractions strictly between 0 and 1, keyed by package, so a limit ring keeps its
     * value when initWhitelist rebuilds the grid.
     */
    private HashMap<String, Float> limitProgressMap = new HashMap<>();
    /**
     * Maps each package to the ring of its current tile; initWhitelist puts a fresh bar for every
     * tile it builds, replacing the bar an earlier build stored for the same package.
     */
    private HashMap<String, ProgressBar> limitProgressBarMap = new HashMap<>();

    /**
     * True while the view is attached to the window manager; show() and hide() test it, and
     * UpdateRunnable refreshes content only while it is true and the view is not paused.
     */
    private boolean shown = false;
    private boolean cloaked = false;
    /**
     * Set by forceUncloak(), which leaves cloaked true while the view is visible; the next
     * launchApp clears both flags.
     */
    private boolean forceUncloaked = false;
    private boolean paused = false;
    /**
     * Wall-clock millisecond time at which an emergency pause ends, or -1 when no pause is
     * running; UpdateRunnable calls resume() once it has passed.
     */
    private long pauseTill = -1;

    /**
     * Created on the thread that builds the view, so every delayed runnable below runs on that
     * thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Counts UpdateRunnable ticks while shown and not paused; each tick where it is a multiple of
     * 20 (about 10 s at 500 ms a tick) rotates the tip. Tapping a tip sets it to 1 and a message
     * tip sets it to -19, and either way 20 more ticks pass before the next rotation.
     */
    private int counter = 1;
    /**
     * Advances on every rotation or tip tap; while no achievement exists it is also the index of
     * the next tip, so tips first appear in their stored order.
     */
    private int tipCounter = 0;
    /**
     * Number of achievements at construction; when it is zero updateTip walks the tips in order
     * instead of picking at random.
     */
    private int challengeCount = 0;

    /**
     * When set, updateTexts and updateTip leave the clock and tip area alone, and pause, resume,
     * cloak, show and hide forward their state to it.
     */
    private TipView tipView = null;

    private Animation hide;
    private Animation show;
    private Animation hideClock;
    private Animation hideSlow;
    private Animation showClock;
    /**
     * Index into R.array.loop_states choosing the clock mode: 0 shows remaining minutes, 1 the
     * challenge end time and 2 the current time. The loop button advances it through settings.
     */
    private int loopState = 0;
    private boolean hideNotifications;
    private boolean collapseBar;
    private boolean noEscape;
    public boolean isHideInPhoneCall = false;

    /**
     * Fades out and clears the title; updateTitle posts it 2 s after showing the mode name,
     * removing any pending copy first so only one is queued.
     */
    private Runnable titleRevertRunnable = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.title).startAnimation(hideSlow);
            findViewById(R.id.title).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.title)).setText("");
        }
    };

    /**
     * Rebuilds the app grid with the current filter; refreshSearch posts it after a 500 ms delay
     * so typing rebuilds the grid once.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            initWhitelist(getContext(), whitelistName, whitelist);
        }
    };

    /**
     * Tip texts from settings; updateTip draws from this array and skips those marked done.
     */
    private String[] tips;
    private boolean tipTextEnabled = false;
    private boolean grayscale = false;
    private ColorMatrix grayscaleMatrix = null;

    /**
     * Saturation-zero color filter for app icons; it stays null unless grayscale is enabled, and
     * every use checks the grayscale flag first.
     */
    ColorMatrixColorFilter grayscaleFilter = null;

    /**
     * The "statusbar" service and its collapsePanels method are looked up reflectively in the
     * constructor; if that throws, both stay null and collapseStatusBar does nothing.
     */
    private Object statusBarManager;
    private Method collapseStatusBarMethod;

    /**
     * Reverts the extend-time row to the single plus button; each plus interaction reposts it 5 s
     * ahead, so the row closes 5 s after the last tap.
     */
    private Runnable hidePlusRunnable = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.plus).setVisibility(View.VISIBLE);
            findViewById(R.id.plusMore).setVisibility(View.GONE);
        }
    };

    /**
     * Name of the app list shown; stored at the end of initWhitelist so searchRunnable and the
     * rotation rebuild reuse it.
     */
    private String whitelistName = null;
    private Set<String> whitelist = new HashSet<String>();
    /**
     * Either null or the non-blank search text; null means no filtering in initWhitelist.
     */
    private String filter = null;
    /**
     * More than 20 whitelisted apps shows the search field, and updateRecent keeps the recents row
     * only when the list holds 20 or more.
     */
    public static final int SEARCH_LIMIT = 20;
    /**
     * App launched by the keyboard's Done action; initWhitelist sets it while a filter is active
     * and resetSearch clears it.
     */
    private App appToLaunch = null;
    private int startDeleteCounter = 0;
    /**
     * Set while the view is cloaked until the user unlocks the device; the unlock receivers clear
     * it after uncloaking, and UpdateRunnable skips status bar collapsing while it is set.
     */
    private boolean cloakTillUserPresent = false;
    /**
     * Set by screenOff() when it cloaks, and cleared by screenOn() once it uncloaks.
     */
    private boolean cloakTillScreenOn = false;
    /**
     * Registered by launchApp while the device is locked. On ACTION_USER_PRESENT it first
     * unregisters itself, inside a try because it may already be gone, then uncloaks and launches
     * delayedAppToLaunch only if the view is still waiting for unlock and the challenge service
     * runs.
     */
    private BroadcastReceiver delayedLaunchWhenLockedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo("DDC: clock uncloak user present ");
            try {
                getContext().unregisterReceiver(this);
            } catch (Exception e) {
            }
            if (cloakTillUserPresent && ChallengeService.isRunning()) {
                uncloak();
                cloakTillUserPresent = false;
                launchApp(context, delayedAppToLaunch);
            }
        }
    };
    private App delayedAppToLaunch;

    /**
     * Most recent first and capped at 10 entries by updateRecent.
     */
    private List<App> recents = new ArrayList<App>();
    /**
     * Whether the current layout was inflated for landscape on a small or normal screen;
     * UpdateRunnable compares it with the live configuration and re-inflates when they differ.
     */
    boolean landcape = false;
    /**
     * Set only when an incoming call cloaked the view, so that the end of the call uncloaks it and
     * a cloak for any other reason is left alone.
     */
    private boolean cloakedInPhoneCall = false;

    /**
     * One shared instance, so removeCallbacks can cancel the loop, which reposts this same object.
     */
    private UpdateRunnable updateRunnable = new UpdateRunnable();

    private TelephonyManager telephonyManager;

    public LockView(Context context) {
        super(context, null, 0, R.style.DDCThemeDialog);

        Settings settings = new Settings(context);

        // The grayscale flag and filter are set before initViews, which picks the background style
        // from the flag.
        this.grayscale = settings.isGrayscale();

        if (this.grayscale) {
            this.grayscaleMatrix = new ColorMatrix();
            this.grayscaleMatrix.setSaturation(0f);

            grayscaleFilter = new ColorMatrixColorFilter(this.grayscaleMatrix);

        }

        Logger.logInfo("DDC: lockView onCreate() " + context);
        // Inside the accessibility service the view registers itself with the service, and
        // getOverlayType then picks the accessibility overlay window type.
        if (context instanceof DdcAccessibilityService) {
            ((DdcAccessibilityService) context).setLockView(this);
        }

        loopState = settings.getLoopState();
        Logger.logInfo("DDC: window params BEFORE");
        // Builds layoutParams now, because show() attaches the view with whatever this field
        // holds.
        setLayoutParamsShown();
        Logger.logInfo("DDC: window params AFTER");
        hide = AnimationUtils.loadAnimation(context, R.anim.hide_up);
        show = AnimationUtils.loadAnimation(context, R.anim.show_up);
        hideClock = AnimationUtils.loadAnimation(context, R.anim.alpha_out);
        hideSlow = AnimationUtils.loadAnimation(context, R.anim.alpha_out_slow);
        showClock = AnimationUtils.loadAnimation(context, R.anim.alpha_in);
        // Settings are copied into fields once here; no other method in this class reads these
        // settings again.
        challengeCount = AppContext.settings().getAchievements().size();
        this.hideNotifications = AppContext.settings().isHideNotifications();
        this.collapseBar = AppContext.settings().isHideStatus();
        this.noEscape = AppContext.settings().isNoEscape();
        this.emergencyTimeout = AppContext.settings().getEmergencyDuration();
        this.isHideInPhoneCall = AppContext.settings().isHideInPhoneCall();
        this.tips = AppContext.settings().getTodoTips();
        // Any failure of the reflective lookup is swallowed and leaves both fields null.
        try {
            statusBarManager = AppContext.getInstance().getContext().getSystemService("statusbar");
            collapseStatusBarMethod = statusBarManager.getClass().getMethod("collapsePanels");
        } catch (Exception e) {
        }

        this.telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);


        // Landscape counts only on small or normal screens: the masked screenLayout size class
        // must be at most SCREENLAYOUT_SIZE_NORMAL. Setting the flag now keeps the first
        // UpdateRunnable tick from re-inflating needlessly.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            landcape = true;
        } else {
            landcape = false;
        }

        // Inflates the layout; the findViewById call below needs it.
        initViews(context);


        ((TextView) (findViewById(R.id.title))).setText(R.string.app_name_long);

        // After 5 s the clock mode name replaces the app name in the title, and updateTitle fades
        // it out 2 s later.
        handler.postDelayed(() -> {
            updateTitle();
        }, 5000);
    }

    private Button getPauseButton() {
        return findViewById(R.id.pause);
    }

    private Button getCloseButton() {
        return findViewById(R.id.stop);
    }

    private TextView getTipText() {
        return findViewById(R.id.tip);
    }

    private ViewGroup getTipParent() {
        return findViewById(R.id.tip_parent);
    }

    private TextView getTimeText() {
        return findViewById(R.id.time);
    }

    private TextView getPauseIndicatorText() {
        return findViewById(R.id.pause_indicator);
    }


    /**
     * A fraction strictly between 0 and 1 is stored and drawn at once, e.g. 0.374 gives
     * setProgress(37); 0, 1 or anything outside only drops the stored entry. Ring visibility is
     * decided only when initWhitelist builds the tile.
     */
    public void updateLimitProgressMap(String pkg, float progress) {
        if (progress > 0f && progress < 1f) {
            limitProgressMap.put(pkg, progress);
            ProgressBar progressBar = limitProgressBarMap.get(pkg);
            if (progressBar != null) {
                progressBar.setProgress(Math.round(progress*100f));
                progressBar.invalidate();
                findViewById(R.id.apps).invalidate();
            }
        } else {
            limitProgressMap.remove(pkg);
        }
    }

    /**
     * Converts dp to pixels, rounding half up: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, cast to
     * 5.
     */
    public int getDip(int d) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (d * scale + 0.5f);
    }

    /**
     * Runs the update loop now; removing first keeps a single chain of ticks, since each run
     * reposts itself.
     */
    public void refreshTime() {
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
    }


    public boolean isAccessibility() {
        return getContext() instanceof DdcAccessibilityService;
    }

    private int getOverlayType() {
        return getOverlayType(isAccessibility());
    }

    /**
     * The accessibility overlay is used whenever the view lives in the accessibility service;
     * otherwise API 26 and later need TYPE_APPLICATION_OVERLAY and older releases get
     * TYPE_SYSTEM_ALERT. show() passes false to fall back to the non-accessibility type.
     */
    private int getOverlayType(boolean isAccessibility) {
        Logger.logInfo("DDC: lockView().getOverlayType accessibility " + isAccessibility + " isA " + isAccessibility());

        if (isAccessibility) {
            return WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= 26) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    private int getOverlayTypePaused() {
        return getOverlayTypePaused(isAccessibility());
    }

    /**
     * Same choice as getOverlayType except that releases below API 26 get TYPE_SYSTEM_OVERLAY.
     */
    private int getOverlayTypePaused(boolean isAccessibility) {
        Logger.logInfo("DDC: lockView().getOverlayType accessibility " + isAccessibility + " isA " + isAccessibility());

        if (isAccessibility) {
            return WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= 26) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    }

    /**
     * Clears and re-inflates the layout, sets the background and wires every button, so it is safe
     * to call again on rotation; the app grid is left to initWhitelist.
     */
    public void initViews(Context context) {
        this.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.lock_view, this);

        final Settings settings = new Settings(context);

        // Any failure while setting the background is logged, and the button wiring below still
        // runs.
        try {
            // A chosen photo is decoded on a background thread and set in onPostExecute on the UI
            // thread; the translucent panel colors below let it show through.
            if (settings.isWallpaper()) {
                final File wallpaperFile = AppContext.settings().getPhotoWallpaperFile();

                Logger.logInfo("LockView: Wallpaper " +wallpaperFile);
                if (wallpaperFile.exists()) {
                        AsyncTask<Void, Void, Bitmap> decoder = new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            Logger.logInfo("LockView: Wallpaper: decode bitmap " + wallpaperFile );
                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            return BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath(), bmOptions);
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            super.onPostExecute(result);
                            Logger.logInfo("Wallpaper: bitmap set ");
                            ((ImageView) findViewById(R.id.bg)).setImageBitmap(result);
                        }
                    };
                    decoder.execute();

                    findViewById(R.id.bg_filter).setBackgroundColor(ContextCompat.getColor(context, R.color.card_shadow_1));
                    findViewById(R.id.main).setBackgroundColor(ContextCompat.getColor(context, R.color.bg_trans));
                    findViewById(R.id.title_group).setBackgroundColor(ContextCompat.getColor(context, R.color.card_shadow_1));
                    findViewById(R.id.bottom_bar).setBackgroundColor(ContextCompat.getColor(context, R.color.card_shadow_1));

                } else {
                    // Without a photo file only a static system wallpaper is copied; when a live
                    // wallpaper is active, the info carries a package name and the default
                    // background stays.
                    WallpaperManager manager = WallpaperManager.getInstance(context);
                    WallpaperInfo info = manager.getWallpaperInfo();
                    if (info == null || info.getPackageName() == null) {
                        Drawable wallpaper = manager.getDrawable();
                        if (wallpaper != null) {
                            findViewById(R.id.main).setBackgroundColor(ContextCompat.getColor(context, R.color.bg_trans));
                            ((ImageView) findViewById(R.id.bg)).setImageDrawable(wallpaper);
                            findViewById(R.id.title_group).setBackgroundColor(ContextCompat.getColor(context, R.color.card_shadow_1));
                            findViewById(R.id.bottom_bar).setBackgroundColor(ContextCompat.getColor(context, R.color.card_shadow_1));
                        }
                    } else {
                        Logger.logInfo("Live Wallpaper doing nothing");
                    }
                }
            } else {
                // Grayscale without a wallpaper uses a black background and drops the tip card
                // background.
                if (this.grayscale) {
                    findViewById(R.id.tip_parent).setBackground(null);

                    findViewById(R.id.bg_filter).setBackgroundColor(ContextCompat.getColor(context, R.color.card_shadow_1));
                    findViewById(R.id.main).setBackgroundColor(ContextCompat.getColor(context, R.color.bg_trans));
                    findViewById(R.id.title_group).setBackgroundColor(ContextCompat.getColor(context, R.color.card_shadow_1));
                    findViewById(R.id.bottom_bar).setBackgroundColor(ContextCompat.getColor(context, R.color.card_shadow_1));
                    ((ImageView) findViewById(R.id.bg)).setBackground(new ColorDrawable(ColorUtil.getColor(context, R.color.black)));

                }  else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ((ImageView) findViewById(R.id.bg)).setBackground(
                            new TileDrawable(
                                    ContextCompat.getDrawable(getContext(), R.drawable.lock_bg),
                                    Shader.TileMode.REPEAT));
                }
            }
        } catch (Exception e) {
            Logger.logSevere(e);
        }

        findViewById(R.id.plus).setOnClickListener(view -> {

        });

        // Advances the clock mode in settings, reads it back, then redraws the clock and shows the
        // mode name.
        findViewById(R.id.loop).setOnClickListener(view -> {
            settings.incLoopState();
            loopState = settings.getLoopState();
            updateTexts();
            updateTitle();
        });

        // With extending allowed, the plus button opens the row of add-time choices and replaces
        // the listener set above; otherwise the button is hidden.
        if (AppContext.settings().isAllowExtendTime()) {

            findViewById(R.id.plus).setVisibility(View.VISIBLE);
            findViewById(R.id.plus).setOnClickListener((view) -> {
                findViewById(R.id.plus).setVisibility(View.GONE);
                findViewById(R.id.plusMore).setVisibility(View.VISIBLE);

                handler.removeCallbacks(hidePlusRunnable);
                handler.postDelayed(hidePlusRunnable, 5000L);
            });
        } else {
            findViewById(R.id.plus).setVisibility(View.GONE);
        }

        // Adds 10 minutes (600000 ms) through ChallengeService and restarts the 5 s timer that
        // closes the row; plus2 and plus3 add 30 and 60 minutes the same way.
        findViewById(R.id.plus1).setOnClickListener((view) -> {
            Logger.logInfo("Add time button click");
            ChallengeService.startAddTime(context, 10 * 60 * 1000L);

            handler.removeCallbacks(hidePlusRunnable);
            handler.postDelayed(hidePlusRunnable, 5000L);
        });

        findViewById(R.id.plus2).setOnClickListener((view) -> {
            Logger.logInfo("Add time button click");
            ChallengeService.startAddTime(context, 30 * 60 * 1000L);
            handler.removeCallbacks(hidePlusRunnable);
            handler.postDelayed(hidePlusRunnable, 5000L);
        });

        findViewById(R.id.plus3).setOnClickListener((view) -> {
            Logger.logInfo("Add time button click");
            ChallengeService.startAddTime(context, 60 * 60 * 1000L);

            handler.removeCallbacks(hidePlusRunnable);
            handler.postDelayed(hidePlusRunnable, 5000L);
        });

        // Opens the schedule editor and, unlike the other choices, leaves the close timer alone.
        findViewById(R.id.plus4).setOnClickListener((view) -> {
            Logger.logInfo("Add time button click");
            ScheduleActivity.startAdd(context);
        });

        // The button is hidden again further down, because refreshEmergencyUseText makes it
        // visible whenever uses are left.
        if (AppContext.settings().isNoEmergency()) {
            getPauseButton().setVisibility(View.INVISIBLE);
        }

        EditText search = findViewById(R.id.search);
        // Tapping the search field clears the text, the Done target and the filter.
        search.setOnClickListener((view) -> resetSearch());

        // Done launches the best match initWhitelist picked; returning false otherwise leaves the
        // action to default handling.
        search.setOnEditorActionListener((view, actionId, event) -> {
            Logger.logInfo("Editor action -4 " + actionId + " " + appToLaunch);
            if (actionId == EditorInfo.IME_ACTION_DONE && appToLaunch != null) {
                launchApp(context, appToLaunch);
                return true;
            }

            return false;
        });

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text becomes null, which initWhitelist treats as no filter.
                filter = s.toString();
                if (filter == null | filter.trim().length() == 0) {
                    filter = null;
                }
                Logger.logInfo("Search " + filter);

                refreshSearch();
            }

        });

        // Sets the pause label and shows the button when uses are left; the no-emergency check
        // after it must follow, or this call could show the button again.
        refreshEmergencyUseText();

        if (AppContext.settings().isNoEmergency()) {
            getPauseButton().setVisibility(View.GONE);
        }

        // Shows the progress spinner before done(), which may start StopActivity or only cloak
        // until unlock.
        getCloseButton().setOnClickListener((view) -> {
            Logger.logInfo("Done pressed!");
            showProgress();
            done();
        });

        // A short tap only hints that a long press is needed, with a pulse; the label is restored
        // 3.5 s later.
        getPauseButton().setOnClickListener((view) -> {
            Logger.logInfo("LockView: pause tap");
            getPauseButton().setText(R.string.long_press);
            Animation pulseAnim = AnimationUtils.loadAnimation(context, R.anim.alpha_pulse);

            getPauseButton().startAnimation(pulseAnim);
            handler.postDelayed(this::refreshEmergencyUseText, 3500);
        });

        // A long press starts a pause only while a challenge runs and uses are left, setting
        // pauseTill to now + emergencyTimeout, e.g. now + 300000 with the default. Returning true
        // consumes the press so the short-tap hint does not also run.
        getPauseButton().setOnLongClickListener((view) -> {

            Logger.logInfo("LockView: pause long tap");
            if (AppContext.settings().getCurrentChallenge() != null && AppContext.settings().getEmergencyUseLeft() > 0) {
                pauseTill = System.currentTimeMillis() + emergencyTimeout;
                pause();
            } else {
                getPauseButton().setVisibility(View.GONE);
            }
            return true;
        });


        // Tapping the tip skips to the next one; ticking the check box marks the current text done
        // in settings first. Both reset counter to 1 so the new tip gets a full 10 s.
        if (!new Settings(context).isShowTips()) {
            this.tipTextEnabled = false;
            findViewById(R.id.tip_parent).setVisibility(View.GONE);
        } else {
            this.tipTextEnabled = true;

            findViewById(R.id.tip_parent).setVisibility(View.VISIBLE);
            getTipParent().setOnClickListener((v) -> {
                this.counter = 1;
                this.tipCounter++;
                updateTip();
            });
            getTipParent().findViewById(R.id.tip_check).setOnClickListener((v) -> {
                AppContext.settings().setTipDone(getTipText().getText().toString());
                this.counter = 1;
                this.tipCounter++;
                updateTip();
            });
        }
    }

    /**
     * Zero left shows the plain label; otherwise a smaller second line from getEmergencyUseText is
     * added through Html.fromHtml.
     */
    private void setEmergencyText(int left) {
        if (left == 0) {
            ((Button) findViewById(R.id.pause)).setText(R.string.pause);
        } else {

            ((Button) findViewById(R.id.pause)).setText(Html.fromHtml(getContext().getString(R.string.pause) + "<small><small><br/>" +
                    getEmergencyUseText(left) + "</small></small>", 0));
            ;
        }
    }

    private void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    /**
     * Uses loopState as an index into loop_states, shows that name, and queues titleRevertRunnable
     * 2 s later; a missing resource is only logged.
     */
    private void updateTitle() {
        try {
            String title = getResources().getStringArray(R.array.loop_states)[loopState];
            ((TextView) findViewById(R.id.title)).setText(title);
            findViewById(R.id.title).setVisibility(View.VISIBLE);

            handler.removeCallbacks(titleRevertRunnable);
            handler.postDelayed(titleRevertRunnable, 2000);
        } catch (Resources.NotFoundException e) {
            Logger.logSevere(e);
        }
    }

    /**
     * Clears the field, the Done target and the filter; the grid is rebuilt through the debounce
     * only when a non-blank filter was active.
     */
    private void resetSearch() {
        ((EditText) findViewById(R.id.search)).setText("");
        appToLaunch = null;
        if (filter != null && filter.trim().length() > 0) {
            filter = null;
            refreshSearch();
        } else {
            filter = null;
        }
    }

    /**
     * Debounces rebuilds: typing "ma" quickly removes the pending rebuild on each key, so the grid
     * is rebuilt once, 500 ms after the last key.
     */
    private void refreshSearch() {
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 500);
    }

    /**
     * Rebuilds the app grid from a set of package names, honoring the filter, and adds entries for
     * the detox browser and the network panel when settings allow them. Tiles are sorted by name
     * and wired for launching or for two-step removal. The set is stored by reference, and a
     * removal below takes the package out of it.
     */
    public void initWhitelist(final Context context, String name, Set<String> whitelist) {
        // For this name the method returns before touching the grid, whitelist or whitelistName.
        if ("whitelist_disabled".equals(name)) {
            return;
        }

        this.whitelist = whitelist;

        ViewGroup apps = findViewById(R.id.apps);
        apps.removeAllViews();
        List<App> appList = new ArrayList<>();

        // Search appears only when the list has more than SEARCH_LIMIT entries; the recents row is
        // made visible either way.
        if (whitelist.size() > SEARCH_LIMIT) {
            Logger.logInfo("Adding search " + whitelist.size());
            findViewById(R.id.search).setVisibility(View.VISIBLE);
            findViewById(R.id.recents).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.search).setVisibility(View.GONE);
            findViewById(R.id.recents).setVisibility(View.VISIBLE);
        }

        // The Done target is recomputed below: a matching network entry takes priority, then the
        // alphabetically smallest match among the browser and the apps.
        appToLaunch = null;

        if (AppContext.settings().isAllowDetoxBrowser()) {
            App detoxBrowserApp = new App("com.fenvalix.detoxbrowser",
                    context.getString(R.string.detox_browser), ContextCompat.getDrawable(context, R.drawable.ic_detox_browser),
                    MainActivity.getBrowserStartIntent(context));
            // With a filter, the browser entry is listed only when its label contains it,
            // case-insensitively, and then becomes the Done target; without a filter it is always
            // listed.
            if (filter != null && context.getString(R.string.detox_browser).trim().toLowerCase().contains(filter.trim().toLowerCase())) {
                appList.add(detoxBrowserApp);
                appToLaunch = detoxBrowserApp;
            } else if (filter == null || filter.trim().length() == 0) {
                appList.add(detoxBrowserApp);
            }
        }

        for (String item : whitelist) {


            // Generic icon kept when the package icon cannot be looked up.
            Drawable icon = getResources().getDrawable(R.drawable.ic_apps);
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(item);
            // Packages without a launch intent are left out, so an installed service-only package
            // never gets a tile.
            if (item == null || item.length() == 0 || launchIntent == null) {
                continue;
            }

            String appName = item;
            // The literal entry "Contacts" gets a readable fallback name; a successful label
            // lookup below replaces it.
            if (appName.equals("Contacts")) {
                appName = "Phone (Contacts)";
            }

            // A failed lookup is logged, and the tile keeps the package name or fallback name and
            // the generic icon.
            try {
                icon = context.getPackageManager().getApplicationIcon(item);
                appName = String.valueOf(
                        context.getPackageManager()
                                .getApplicationLabel(
                                        context.getPackageManager().getApplicationInfo(item, 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logSevere(e);
            }

            // Filtering is a case-insensitive substring test on the display name.
            if (filter != null && !appName.trim().toLowerCase().contains(filter.trim().toLowerCase())) {
                continue;
            }
            App app = new App(item, appName, icon, launchIntent);

            appList.add(app);

            // While filtering, the Done target becomes the smallest name by case-sensitive
            // compareTo: with filter "ma", "Maps" beats "mail" because 'M' sorts before 'm'.
            if (filter != null && filter.trim().length() > 0) {
                if (appToLaunch == null || appToLaunch.getAppName().compareTo(app.getAppName()) > 0) {
                    appToLaunch = app;
                }
            }
        }

        // Built again on every rebuild; launchApp and the delete handler recognise the network
        // entry by comparing its intent with this field, so the entry below is built with this
        // same object.
        networkIntent = new Intent();
        networkIntent.setAction("android.settings.panel.action.INTERNET_CONNECTIVITY");

        networkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The network entry needs the setting, at least one other entry or the browser setting,
        // and an activity that resolves the panel action.
        if (AppContext.settings().isAllowNetworkSettings() && (appList.size() > 0 || AppContext.settings().isAllowDetoxBrowser()) && networkIntent.resolveActivity(context.getPackageManager()) != null) {
            App networkApp = new App(context.getPackageName(),
                    context.getString(R.string.network), ContextCompat.getDrawable(context, R.drawable.ic_detox_network), networkIntent);
            // A matching network entry becomes the Done target even if an app matched earlier.
            if (filter != null && context.getString(R.string.network).trim().toLowerCase().contains(filter.trim().toLowerCase())) {
                appList.add(networkApp);
                appToLaunch = networkApp;
            } else if (filter == null || filter.trim().length() == 0) {
                appList.add(networkApp);
            }
        }

        // Sorted case-insensitively; entries with a null name compare as equal to anything.
        Collections.sort(appList, (app, t1) -> {
            if (app == null || t1 == null || app.getAppName() == null || t1.getAppName() == null) {
                return 0;
            } else {
                return app.getAppName().toLowerCase().compareTo(t1.getAppName().toLowerCase());
            }
        });

        // Each tile is a vertical layout holding a RelativeLayout, with the icon and its limit
        // ring centered on top of each other, and a label below.
        for (App app : appList) {
            RelativeLayout iconHolder = new RelativeLayout(getContext());

            final LinearLayout layout = new LinearLayout(getContext());

            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);

            layout.setLayoutParams(layoutParams);
            layout.setOrientation(LinearLayout.VERTICAL);

            final TextView text = new TextView(getContext());

            text.setShadowLayer(ActivityUtils.getDip(context, 4), 0f, 0f, ContextCompat.getColor(context, R.color.shade));
            final ImageView icon = new ImageView(getContext());
            final Drawable backupDrawable = app.getIcon();

            final Animation pulse = AnimationUtils.loadAnimation(context, R.anim.pulse);
            final Animation tap = AnimationUtils.loadAnimation(context, R.anim.tap);

            // Two-step delete: first run shows the trash icon, the next run restores the app
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (app.isDeleteStarted() || app.isCanDelete()) {
                        layout.clearAnimation();
                        icon.setImageDrawable(backupDrawable);
                        text.setText(app.getAppName());
                        app.resetDelete();

                    } else {
                        icon.setImageResource(R.drawable.ic_trash_icon);
                        text.setText(context.getString(R.string.delete) + "?");
                        layout.setAnimation(pulse);
                        pulse.start();
                        // Marks the delete as started and reposts itself through the view's own
                        // postDelayed, so 2 s later the else branch above reverts the trash icon
                        // unless the delete was carried out.
                        app.setDeleteStart();
                        removeCallbacks(this);
                        postDelayed(this, 2000);


                    }
                }
            };

            // Two-step removal: a press held 1.5 s shows the trash icon, the release arms it, and
            // a tap within the 2 s before the icon reverts removes the app. A short tap cancels
            // the pending runnable and launches the app instead.
            if (AppContext.settings().isWhitelistRemove()) {
                layout.setOnTouchListener((view, motion) -> {
                    if (motion.getAction() == MotionEvent.ACTION_DOWN) {
                        Logger.logInfo("Delete: DOWN app-" + app.hashCode() + " " + app.getPackageName() + " canDelete == " + app.getCanDelete() + " layout " + layout.hashCode());
                        // An armed tile schedules nothing on press, so the next release goes
                        // straight to removal.
                        if (!app.isCanDelete()) {
                            handler.removeCallbacks(runnable);
                            handler.postDelayed(runnable, 1500);
                            handler.postDelayed(() -> {
                                // The tap animation is posted 1 ms later rather than started
                                // inside the touch callback.
                                layout.startAnimation(tap);
                            }, 1);
                            Logger.logInfo("Delete: start TAP app-" + app.hashCode() + " " + app.getPackageName() + " canDelete == " + app.getCanDelete() + " layout " + layout.hashCode());
                        }
                    } else if (motion.getAction() == MotionEvent.ACTION_UP) {

                        if (app.isCanDelete()) {
                            // Restores the icon and label and clears the delete state before the
                            // entry is removed.
                            runnable.run();
                            handler.removeCallbacks(runnable);
                            // The browser and network entries are turned off in settings; a real
                            // app is removed from the saved list with this name and from the
                            // in-memory set, and a local broadcast carries its package.
                            if ("com.fenvalix.detoxbrowser".equals(app.getPackageName())) {
                                AppContext.settings().setAllowDetoxBrowser(false);
                            } else if (networkIntent != null && networkIntent.equals(app.getIntent())) {
                                AppContext.settings().setAllowNetworkSettings(false);
                            } else {
                                List<String> savedApps = new ArrayList<String>(AppContext.settings().getAppList(name));

                                savedApps.remove(app.getPackageName());
                                AppContext.settings().saveAppList(new HashSet<String>(savedApps), name);
                                whitelist.remove(app.getPackageName());

                                Intent removeApp = new Intent("com.fenvalix.ddc.ACTION_REMOVE_APP_FROM_WHITELIST");

                                removeApp.putExtra("package", app.getPackageName());

                                LocalBroadcastManager.getInstance(context).sendBroadcast(removeApp);

                            }
                            // Rebuilds with the same list name so the removed tile disappears at
                            // once.
                            initWhitelist(getContext(), name, whitelist);
                        } else if (app.isDeleteStarted()) {
                            app.setCanDelete();
                        } else {
                            handler.removeCallbacks(runnable);
                            launchApp(context, app);
                        }
                    } else if (motion.getAction() == MotionEvent.ACTION_CANCEL) {
                        // A cancelled gesture stops the pulse, clears the delete state and
                        // restores the icon.
                        Logger.logInfo("Delete: CANCEL");
                        view.clearAnimation();
                        app.resetDelete();
                        icon.setImageDrawable(backupDrawable);

                        handler.removeCallbacks(runnable);

                    }

                    // Every event is consumed, so a tile in this mode never gets a separate click
                    // callback.
                    return true;
                });
            } else {
                layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launchApp(context, app);
                    }
                });
            }

            // Labels are 72 dp wide, one line, ellipsized at the end, so long names never widen
            // the tile.
            text.setLayoutParams(new ViewGroup.LayoutParams(getDip(72), LayoutParams.WRAP_CONTENT));

            layout.setLayoutParams(layoutParams);

            layout.setGravity(Gravity.CENTER);
            text.setGravity(Gravity.CENTER);

            layout.setPadding(getDip(16), getDip(16), getDip(16), getDip(16));
            layout.setBackgroundResource(R.drawable.button_flat);

            icon.setLayoutParams(new ViewGroup.LayoutParams(getDip(48), getDip(48)));
            icon.setPadding(getDip(3), getDip(3), getDip(3), getDip(3));

            text.setText(app.getAppName());

            text.setTypeface(ResourcesCompat.getFont(context, R.font.product));
            text.setTextSize(ActivityUtils.getDip(context, 5));

            text.setWidth(getDip(72));
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);

            text.setPadding(0, getDip(8), 0, getDip(16));
            icon.setImageDrawable(app.getIcon());

            if (this.grayscale) {
                icon.setColorFilter(grayscaleFilter);
            }
            text.setTextColor(getResources().getColor(R.color.white));

            // A 52 dp circular ring around the 48 dp icon, visible only for a stored fraction
            // strictly between 0 and 1, e.g. 0.6 draws progress 60.
            ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progress.setLayoutParams(new ViewGroup.LayoutParams(getDip(52), getDip(52)));
            progress.setIndeterminate(false);

            progress.setProgressDrawable(getContext().getDrawable(R.drawable.circular_progress));

            // Registered so updateLimitProgressMap can redraw this ring without rebuilding the
            // grid.
            limitProgressBarMap.put(app.getPackageName(), progress);
            Float progressValue = limitProgressMap.get(app.getPackageName());

            if (progressValue != null && progressValue > 0f && progressValue < 1f) {
                progress.setProgress(Math.round(progressValue*100f));
                progress.setVisibility(View.VISIBLE);
            }  else {
                progress.setVisibility(View.INVISIBLE);
            }

            iconHolder.addView(icon);
            iconHolder.addView(progress);


            // Adding the icon to the RelativeLayout converts its plain layout params into
            // RelativeLayout.LayoutParams, which is why this cast works after addView.
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
            iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            icon.setLayoutParams(iconParams);

            RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progress.getLayoutParams();
            progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            progressParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            progress.setLayoutParams(progressParams);

            layout.addView(iconHolder);
            layout.addView(text);

            apps.addView(layout);

        }

        // Stored last, so the next rebuild through searchRunnable or rotation uses this list name.
        this.whitelistName = name;
    }

    /**
     * Keeps the recents row only for a missing or large list (SEARCH_LIMIT or more); the app moves
     * to the front and the eleventh entry is dropped. With recents [A, B], launching B gives [B,
     * A]; null only redraws the row.
     */
    private void updateRecent(App app) {
        if (whitelist == null || whitelist.size() >= SEARCH_LIMIT) {
            if (app != null) {
                this.recents.remove(app);
                this.recents.add(0, app);
                if (this.recents.size() > 10) {
                    this.recents.remove(this.recents.size() - 1);
                }
            }

            ViewGroup recentsView = findViewById(R.id.recents);
            recentsView.removeAllViews();
            for (App a : this.recents) {
                // Each recent entry gets a row whose first child is the icon; tapping it launches
                // that app again.
                ViewGroup row = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.row_recent_item, null, false);
                ImageView icon = (ImageView) row.getChildAt(0);
                if (this.grayscale) {
                    icon.setColorFilter(grayscaleFilter);
                }
                icon.setImageDrawable(a.getIcon());
                icon.setOnClickListener(v -> launchApp(getContext(), a));
                recentsView.addView(row);
            }
        }

    }

    /**
     * Starts an app through LauncherActivity, or the network pseudo-app through
     * PhoneSettingsActivity; when locked inside the accessibility service it also cloaks until the
     * user unlocks.
     */
    private void launchApp(Context context, App app) {
        // A forced uncloak ends with the first launch, so later cloak() calls work again.
        if (forceUncloaked) {
            this.forceUncloaked = false;
            this.cloaked = false;
        }

        if (app.getIntent() == null) {
            return;
        }

        // The network panel skips the spinner, and its launch time is recorded in
        // DdcAccessibilityService.networkShown.
        if (!app.getIntent().equals(networkIntent)) {
            showProgress();
        } else {
            DdcAccessibilityService.networkShown = System.currentTimeMillis();
        }

        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);

        Logger.logInfo("DDC: Check lockscreen " + isAccessibility() + " " + km.isDeviceLocked() + " " + km.isKeyguardLocked() + " " + km.inKeyguardRestrictedInputMode());


        // When locked, the earlier receiver is unregistered so it is never registered twice, the
        // view cloaks and the app is remembered. The launch below still runs, and the receiver
        // launches the app again once the user unlocks.
        if (isAccessibility() && (km.inKeyguardRestrictedInputMode() || km.isDeviceLocked())) {

            try {
                getContext().unregisterReceiver(delayedLaunchWhenLockedReceiver);
            } catch (Exception e) {

            }
            cloakTillUserPresent = true;

            Logger.logInfo("DDC: cloak till user present ");
            cloak();
            delayedAppToLaunch = app;


            // Exported so the receiver gets the system ACTION_USER_PRESENT broadcast.
            ContextCompat.registerReceiver(context, delayedLaunchWhenLockedReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT), ContextCompat.RECEIVER_EXPORTED);

        }

        try {
            // The network entry is opened through PhoneSettingsActivity rather than by starting
            // the panel intent directly.
            if ("android.settings.panel.action.INTERNET_CONNECTIVITY".equals(app.getIntent().getAction())) {
                Logger.logInfo("NETWORK: " + app.getIntent().getPackage());
                Intent networkIntent = new Intent(context, PhoneSettingsActivity.class);
                networkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                networkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                networkIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getContext().startActivity(networkIntent);
            } else {
                // The recents row is updated 500 ms after the launch.
                handler.postDelayed(() -> {
                    updateRecent(app);
                }, 500);
                // The app's own intent travels as the "intent" extra to LauncherActivity, which is
                // what gets started here.
                Intent intent = new Intent(getContext(), LauncherActivity.class);
                intent.putExtra("intent", app.getIntent());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Below API 28 the start goes through a one-shot PendingIntent, and a
                // CanceledException falls back to a direct start; from API 28 the activity is
                // started directly.
                if (Build.VERSION.SDK_INT < 28) {
                    try {
                        Logger.logInfo("Starting activity with pending: " + app.getIntent().getPackage());

                        new PendingIntentBuilder(getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT).getActivity().send();
                    } catch (PendingIntent.CanceledException e) {
                        Logger.logInfo("Starting activity: " + app.getIntent().getPackage());
                        getContext().startActivity(intent);
                    }
                } else {
                    Logger.logInfo("Starting activity: " + app.getIntent().getPackage());
                    getContext().startActivity(intent);
                }
                resetSearch();
                // Without usage stats permission the tip area shows a four-line permission message
                // and the spinner is hidden.
                if (ChallengeService.getUsageStatsPermissionsStatus(context) == ChallengeService.PermissionStatus.DENIED) {
                    if (this.tipTextEnabled)  {
                        findViewById(R.id.tip_parent).setVisibility(View.VISIBLE);
                        getTipText().setLines(4);
                    }
                    Logger.logInfo("No permission");
                    updateTip(context.getString(R.string.app_usage_stats));
                    hideProgress();
                }
            }
        } catch (Exception e) {
            Logger.logSevere(e);
        }
    }

    /**
     * Collapses the notification shade only when the setting is on and the reflective method was
     * found; any invoke failure is ignored.
     */
    private void collapseStatusBar() {

        try {
            if (this.collapseBar && collapseStatusBarMethod != null) {
                collapseStatusBarMethod.invoke(statusBarManager);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Full-screen window with dim behind and no NOT_TOUCHABLE or NOT_FOCUSABLE flags, so it takes
     * all touches and input; it applies only when show() next attaches the view.
     */
    private void setLayoutParamsShown() {
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                getOverlayType(),
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * Full-screen window that is not touchable, not focusable and not touch modal, at 79% opacity,
     * so touches reach the apps beneath while the overlay stays drawn.
     */
    private void setLayoutParamsPaused() {
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                getOverlayTypePaused(),
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.alpha = 0.79f;
    }


    /**
     * Hides the main content, shows the countdown, counts an emergency use and tells the
     * accessibility service. The hide() and show() pair re-attaches the view so the paused window
     * parameters take effect.
     */
    private void pause() {
        if (!paused) {
            hideProgress();
        }

        findViewById(R.id.main).setVisibility(View.GONE);
        findViewById(R.id.pause_indicator).setVisibility(View.VISIBLE);

        AppContext.settings().increaseEmergency();
        refreshEmergencyUseText();

        paused = true;
        if (getContext() instanceof DdcAccessibilityService) {
            ((DdcAccessibilityService) getContext()).setPaused(paused);
        }

        setLayoutParamsPaused();
        hide();
        show();

        if (tipView != null) {
            tipView.pause();
        }
    }

    /**
     * Fills the allowance text with the uses left and whole minutes per use, e.g. 2 and 300000 ms
     * give "2" and "5".
     */
    private String getEmergencyUseText(int left) {
        return getContext().getString(R.string.allowance_count, String.valueOf(left), String.valueOf(emergencyTimeout / (60 * 1000L)));
    }

    /**
     * The button's visibility follows the uses left and overrides any visibility set earlier.
     */
    public void refreshEmergencyUseText() {
        int left = AppContext.settings().getEmergencyUseLeft();

        setEmergencyText(left);
        ((TextView) findViewById(R.id.pause)).setVisibility(left > 0 ? View.VISIBLE : View.GONE);
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Hides the content, switches to paused parameters and detaches the view without re-attaching
     * it. Posting the loop again after hide() keeps UpdateRunnable ticking, so a finished phone
     * call can still uncloak the view.
     */
    public void cloak() {
        if (!cloaked) {

            hideProgress();
            findViewById(R.id.root).setVisibility(View.GONE);
            setLayoutParamsPaused();
            hide();
            handler.removeCallbacks(updateRunnable);
            handler.post(updateRunnable);

            if (tipView != null) {
                tipView.pause();
            }
            cloaked = true;
        }
    }

    /**
     * Restores the content and the blocking parameters and re-attaches the view; when not cloaked
     * it only logs.
     */
    public void uncloak() {
        if (cloaked) {
            Logger.logInfo("Uncloak");

            hideProgress();
            findViewById(R.id.root).setVisibility(View.VISIBLE);
            setLayoutParamsShown();
            hide();
            show();
            if (tipView != null) {
                tipView.resume();
            }
            cloaked = false;
        } else {
            Logger.logInfo("not clocked");
        }
    }

    /**
     * Forces cloaked to true so uncloak() runs, then sets it true again while the view stays
     * visible; until launchApp clears it, cloak() does nothing.
     */
    public void forceUncloak() {
        Logger.logInfo("FORCE unclocked");
        cloaked = true;
        uncloak();
        cloaked = true;
        this.forceUncloaked = true;
    }

    /**
     * Ends a pause only while a challenge exists; without one the view stays paused. It resets
     * pauseTill and re-attaches the view with the blocking parameters.
     */
    public void resume() {
        if (paused) {
            Logger.logInfo("Progress resume");

            hideProgress();
            Challenge challenge = AppContext.settings().getCurrentChallenge();
            if (challenge != null) {

                findViewById(R.id.main).setVisibility(View.VISIBLE);
                if (challenge.getEmergencyUse() > 0) {
                    findViewById(R.id.pause).setVisibility(View.VISIBLE);
                    refreshEmergencyUseText();
                }
                findViewById(R.id.pause_indicator).setVisibility(View.GONE);
                paused = false;
                if (getContext() instanceof DdcAccessibilityService) {
                    ((DdcAccessibilityService) getContext()).setPaused(paused);
                }

                pauseTill = -1L;
                setLayoutParamsShown();
                hide();
                show();
                if (tipView != null) {
                    tipView.resume();
                }
            }
        }

    }

    /**
     * Without a running service the overlay is only removed. When locked inside the accessibility
     * service it cloaks and starts StopActivity 1 s after unlock; otherwise it starts StopActivity
     * at once.
     */
    private void done() {
        Logger.logInfo("Button done, progress");
        if (!ChallengeService.isRunning()) {
            forceHide();
            Logger.logInfo("Service not running, forceHide");
            return;
        }


        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);

        Logger.logInfo("DDC: Check lockscreen " + isAccessibility() + " " + km.isDeviceLocked() + " " + km.isKeyguardLocked() + " " + km.inKeyguardRestrictedInputMode());


        if (isAccessibility() && (km.inKeyguardRestrictedInputMode() || km.isDeviceLocked())) {
            cloakTillUserPresent = true;
            Logger.logInfo("DDC: cloak till user present ");
            cloak();

            // A new receiver is registered on each locked tap, and it unregisters itself on the
            // first unlock.
            ContextCompat.registerReceiver(getContext(), new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.logInfo("DDC: clock uncloak user present " + ChallengeService.isRunning());
                    try {
                        getContext().unregisterReceiver(this);
                    } catch (Exception e) {

                    }
                    if (ChallengeService.isRunning()) {
                        if (cloakTillUserPresent) {
                            uncloak();
                            cloakTillUserPresent = false;
                        }
                        handler.postDelayed(() -> {
                            StopActivity.start(getContext());
                        }, 1000);
                    }
                }
            }, new IntentFilter(Intent.ACTION_USER_PRESENT), ContextCompat.RECEIVER_EXPORTED);
        } else {
            StopActivity.start(getContext());
        }
    }

    /**
     * Turning the screen off cloaks the view unless a pause is running, and marks the cloak as one
     * screenOn() may undo.
     */
    public void screenOff() {
        if (!paused) {
            this.cloakTillScreenOn = true;

            cloak();
        }
    }

    /**
     * Uncloaks only a cloak made by screenOff(), and only while not paused and while the challenge
     * service runs.
     */
    public void screenOn() {
        if (cloakTillScreenOn && !paused && ChallengeService.isRunning()) {
            uncloak();
            cloakTillScreenOn = false;
        }

    }


    public boolean isCloakedBecausePhoneCall() {
        return cloakedInPhoneCall;
    }

    public boolean isClokedTillUserPresent() {
        return this.cloakTillUserPresent;
    }


    public boolean isCloakTillScreenOn() {
        return this.cloakTillScreenOn;
    }

    /**
     * One tick of the 500 ms loop. It always reposts itself at the end, so only removeCallbacks in
     * hide(), forceHide() and stopUpdate() stops it.
     */
    private class UpdateRunnable implements Runnable {
        @Override
        public void run() {

            if (shown && !paused) {
                // When the landscape state changes, the layout, grid and recents are rebuilt with
                // the stored list name and whitelist, and the flag is updated.
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    if (!landcape) {

                        LayoutInflater inflater = LayoutInflater.from(getContext());
                        LockView.this.removeAllViews();
                        inflater.inflate(R.layout.lock_view, LockView.this);
                        initViews(getContext());
                        initWhitelist(getContext(), whitelistName, whitelist);
                        handler.post(() -> updateRecent(null));
                        landcape = true;
                    }
                } else if (landcape) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    LockView.this.removeAllViews();
                    inflater.inflate(R.layout.lock_view, LockView.this);
                    initViews(getContext());
                    initWhitelist(getContext(), whitelistName, whitelist);
                    handler.post(() -> updateRecent(null));
                    landcape = false;
                }
                // Every 20th tick, about 10 s, the tip rotates and the emergency label is
                // refreshed while a challenge exists.
                if (counter % 20 == 0) {
                    tipCounter++;
                    if (AppContext.settings().isShowTips()) {
                        updateTip();
                    }

                    if (AppContext.settings().getCurrentChallenge() != null) {
                        refreshEmergencyUseText();
                    }
                }

                counter++;
                updateTexts();
            }

            // Ringing cloaks the view unless it is paused or already cloaked; OFFHOOK or IDLE
            // uncloaks it only if the call cloaked it, so answering a call brings the overlay
            // back. Errors from the call-state query are ignored.
            if (isHideInPhoneCall) {
                try {
                    int phoneState = telephonyManager.getCallState();
                    switch (phoneState) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            if (!isPaused() && !isCloaked()) {
                                cloakedInPhoneCall = true;
                                Logger.logInfo("phone state ringing or in-call CLOAK " + phoneState);
                                cloak();
                            }
                            break;

                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        case TelephonyManager.CALL_STATE_IDLE:
                            if (isCloaked() && cloakedInPhoneCall) {
                                Logger.logInfo("PhoneState: idle UNCLOAK");
                                uncloak();
                                cloakedInPhoneCall = false;
                            }
                            break;
                    }
                } catch (Exception e) {

                }
            }

            // While paused the indicator counts down; e.g. 125400 ms left passes 125 to
            // formatMinutesPositive, and a negative remainder calls resume().
            if (paused) {
                if (shown) {
                    long till = pauseTill - System.currentTimeMillis();
                    if (till < 0) {
                        resume();
                        getPauseIndicatorText().setText("5:00");
                    } else {
                        getPauseIndicatorText().setText(DateUtil.formatMinutesPositive(Math.round(till / 1000)));
                    }
                }
            } else {
                // The shade is collapsed only when no cloak is waiting on a call, an unlock or
                // screen-on, and only below API 31 or inside the accessibility service.
                if (collapseBar &&
                        !cloakedInPhoneCall &&
                        !cloakTillUserPresent &&
                        (!cloakTillScreenOn) &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isAccessibility())) {
                    try {
                        collapseStatusBar();
                    } catch (Exception e) {
                    }
                    // Seems like from S we can not just close the system dalogs
                    try {
                        // The close-system-dialogs broadcast is sent only below API 31.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            Intent iCloseSystemDialogs;
                            iCloseSystemDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                            getContext().sendBroadcast(iCloseSystemDialogs);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, 500);
        }
    }

    /**
     * Redraws the clock for the current mode; with no challenge nothing changes. Remaining time
     * below zero is clamped to 0.
     */
    private void updateTexts() {
        if (tipView != null) {
        } else {
            Challenge challenge = AppContext.settings().getCurrentChallenge();
            if (challenge != null) {
                long time = challenge.getChallengeRemainingTime();
                if (time < 0) {
                    time = 0;
                }
                String newText = null;
                if (time >= 0) {
                    if (loopState == 0) {
                        // Remaining minutes are truncated and then increased by one: 150000 ms
                        // gives 2 + 1 = 3, and 0 ms still shows 1.
                        newText = DateUtil.formatMinutesPositive(Math.round(time / 60000) + 1);
                    } else if (loopState == 1) {
                        newText = DateUtil.formatTimeShort(getContext(), challenge.getEndTime());
                    } else if (loopState == 2) {
                        newText = DateUtil.formatTimeShort(getContext(), System.currentTimeMillis());
                    }
                    if (!getTimeText().getText().equals(newText)) {
                        String newTextFinal = newText;
                        // The shared fade-out animation gets a new listener on each change, which
                        // sets the final text and fades the clock back in.
                        hideClock.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                getTimeText().setText(newTextFinal);
                                getTimeText().startAnimation(showClock);

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        getTimeText().startAnimation(hideClock);

                        getTimeText().setText(newText);
                    }
                } else {
                    getTimeText().setText("");
                }
            }
        }
    }

    private void updateTip() {
        updateTip(null);
    }

    /**
     * Hides the tip area when tipView is set, tips are off, a single tip was already shown and no
     * message is given, or every tip is done. Otherwise it fades the tip out and picks the new
     * text when the fade ends.
     */
    public void updateTip(String msg) {
        if (tipView != null) {
            getTipParent().setVisibility(View.GONE);

        } else if (!tipTextEnabled) {
            getTipParent().setVisibility(View.GONE);
        } else if (tips.length < 2 && msg == null && tipCounter > 1) {
            getTipParent().setVisibility(View.GONE);
        } else if (AppContext.settings().getTipsNotDone(tips).size() == 0) {
            getTipParent().setVisibility(View.GONE);
        } else {
            hide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        String oldText = String.valueOf(getTipText().getText());
                        String newText = msg;


                        // Picks in order while this is a first run and the index is in range,
                        // otherwise at random, rejecting the current text and done tips; the
                        // eleventh attempt gives null.
                        if (newText == null) {
                            int i = 0;
                            do {
                                newText = String.valueOf(tipCounter < tips.length && challengeCount < 1 ? tips[tipCounter] : tips[RandUtil.range(0, tips.length - 1)]);
                                i++;
                                if (i > 10) {
                                    newText = null;
                                    break;
                                }
                            } while (newText.contentEquals(oldText) || AppContext.settings().isTipDone(newText));


                            getTipText().setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                            // After failed attempts the first tip not yet done is used; if none is
                            // left, the tip area is hidden.
                            if (newText == null) {
                                List<String> remainingTips = AppContext.settings().getTipsNotDone(tips);
                                Logger.logInfo("Tip: remaining " + remainingTips.size());

                                if (!remainingTips.isEmpty()) {
                                    newText = remainingTips.get(0);
                                    Logger.logInfo("Tip: remaining " + newText);
                                }
                            }
                        } else {
                            // A given message is shown in red, and counter is set to -19 so it
                            // stays for a full 20-tick cycle.
                            getTipText().setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                            counter = -19;
                        }
                        if (newText != null) {
                            getTipText().setText(newText);
                            ((CheckBox) getTipParent().findViewById(R.id.tip_check)).setChecked(false);

                            getTipParent().startAnimation(show);
                        } else {
                            getTipParent().setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Logger.logSevere("First tip", e);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            getTipParent().startAnimation(hide);
        }

    }


    /**
     * Detaches any stale attachment, then attaches with the current layoutParams. If that throws,
     * it retries with the non-accessibility overlay type, keeping the flags and alpha; if the
     * retry fails too it logs and returns with shown still false. A successful attach restarts the
     * update loop.
     */
    public synchronized void show() {
        if (!shown) {
            Logger.logInfo("LockView: show()");
            windowManager = (WindowManager) super.getContext().getSystemService(Context.WINDOW_SERVICE);
            try {
                windowManager.removeView(this);
            } catch (Exception e) {
            }
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                // The alpha is carried over because the new params object would otherwise lose the
                // 0.79 paused alpha.
                float alpha = layoutParams.alpha;
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        getOverlayType(false),
                        layoutParams.flags,
                        PixelFormat.TRANSLUCENT);
                layoutParams.alpha = alpha;
                Logger.logInfo("LockView: show() failed doing fallback without accessibility");
                try {
                    windowManager.removeView(this);
                } catch (Exception e2) {
                }
                try {
                    windowManager.addView(this, layoutParams);
                } catch (Exception e2) {
                    Logger.logSevere(e);
                    return;
                }
                Logger.logSevere(e);

            }
            shown = true;

            handler.removeCallbacks(updateRunnable);
            handler.post(updateRunnable);

            if (tipView != null) {
                if (!tipView.isShown()) {
                    tipView.show();
                }
            }

        }
    }

    /**
     * Stops the update loop and leaves the view attached.
     */
    public synchronized void stopUpdate() {
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * Always hides the spinner; when attached it also detaches the view and stops the update loop.
     */
    public synchronized void hide() {
        hideProgress();
        if (shown) {
            Logger.logInfo("Hiding");
            try {
                windowManager.removeView(this);
            } catch (Exception e) {
            }
            shown = false;
            handler.removeCallbacks(updateRunnable);
            if (tipView != null) {
                if (tipView.isShown()) {
                    tipView.hide();
                }
            }
        }

    }

    /**
     * Removes the view whatever shown says, fetching the window manager if show() never ran; a
     * remove failure is logged and the state is still reset.
     */
    public synchronized void forceHide() {
        try {
            if (windowManager == null) {
                windowManager = (WindowManager) super.getContext().getSystemService(Context.WINDOW_SERVICE);
            }
            windowManager.removeView(this);

        } catch (Exception e) {
            Logger.logSevere(e);
        }
        shown = false;
        handler.removeCallbacks(updateRunnable);

    }

    public boolean isCloaked() {
        return this.cloaked;
    }

    /**
     * Counts one emergency use in settings and refreshes the pause label and its visibility.
     */
    public void increaseEmergency() {
        AppContext.settings().increaseEmergency();
        refreshEmergencyUseText();
    }
}
