/*
 * Wraps the app's default SharedPreferences in typed getters and setters for challenge state,
 * emergency-use allowances, mentor codes, whitelists, rating prompts, the filtering browser and
 * scheduled profiles. Every read and write goes to the same preference store through the context
 * given at construction, so separate instances see the same values; the set of finished tips is
 * the exception, held only in memory per instance. Several methods read through
 * AppContext.settings() rather than this object. Scheduled profiles are kept as one joined string,
 * parsed into Schedule objects, and scheduleDetox turns the nearest one into a single alarm that
 * starts ChallengeService. checkUrlAllowed combines the blocked list, an optional allowed list and
 * a video switch into one yes/no answer for a URL.
 */
package com.fenvalix.ddc.context;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.common.util.RandUtil;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.activity.MainActivity;
import com.fenvalix.ddc.model.Achievements;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.schedules.Schedule;
import com.fenvalix.ddc.schedules.ScheduleActivity;
import com.fenvalix.ddc.service.ChallengeService;
import com.fenvalix.ddc.util.PendingIntentBuilder;
import com.fenvalix.ddc.util.ResourceUtil;
import com.fenvalix.ddc.view.HashUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Public key constants name entries in the default preference store. The getters below supply the
 * default used whenever a key is absent, so a key's default lives in its getter and not in the
 * store; changing a default means changing the getter.
 */
public class Settings {
    /**
     * Prefix shared by the mentor keys, so KEY_MENTOR_CODE resolves to "settings_mentor_code".
     */
    public static final String KEY_MENTOR_PREFIX = "settings_mentor_";
    public static final String KEY_MENTOR_GENERATE_UNLOCK = KEY_MENTOR_PREFIX + "generate_unlock";
    public static final String KEY_MENTOR_SHOW_CODE = KEY_MENTOR_PREFIX + "show_code";

    /**
     * Newline-separated default for the blocked list, ending in a newline.
     * isDetoxBrowserBlockedDefault compares against it with equals, so any edit to the stored
     * list, even whitespace, makes the list count as customised.
     */
    private static final String DEFAUL_BLOCKED_URLS = "facebook\ninstagram\ntiktok\nnetflix\ntumblr\n9gag\npinterest\nbuzzfeed\nporn\n";

    public static final String KEY_MENTOR_CODE = KEY_MENTOR_PREFIX + "code";
    public static final String KEY_MENTOR_CLEAR_CODE = KEY_MENTOR_PREFIX + "clear_code";

    public static final String KEY_MENTOR_YOUR_MENTORS_CODE = KEY_MENTOR_PREFIX + "your_mentors_code";
    public static final String KEY_MENTOR_YOU_ARE_MENTOR_CODE = KEY_MENTOR_PREFIX + "you_are_mentor_code";

    public static final String KEY_DETOX_BROWSER_SETTINGS = "detox_browser_settings";
    public static final String KEY_DETOX_BROWSER = "detox_browser";
    public static final String KEY_BLOCKED_URL = "detox_browser_blocked_url";
    public static final String KEY_ALLOWED_URL = "detox_browser_allowed_url";
    public static final String KEY_HOME_URL = "detox_browser_home_url";
    public static final String KEY_JAVASCRIPT = "detox_browser_javascript";
    public static final String KEY_NO_VIDEO = "detox_browser_no_video";
    public static final String KEY_NO_IMAGES = "detox_browser_no_img";

    /**
     * Declared without static or final, so these are per-instance fields that can be reached only
     * through an object and only from this package.
     */
    String KEY_COUNTRY = "country";

    String KEY_COUNTRY_UPDATE_TIME = "country_update_time";
    /**
     * Thirty days in milliseconds, 2,592,000,000. The value exceeds the int range, which is why
     * every factor is written as a long literal.
     */
    long COUNTRY_UPDATE_TIME = 30L * 24L * 60L * 60L * 1000L;

    public static final String SCHEDULE_SEPARATOR = "@~@~@";

    public static final String PHONE_SETTINGS_WIFI = "phone_wifi";
    public static final String PHONE_SETTINGS_NFC = "phone_nfc";
    public static final String PHONE_SETTINGS_BT = "phone_bt";
    public static final String PHONE_SETTINGS_NETWORK = "phone_network";

    String KEY_RATE_NEVER = "rate_never_2";
    String KEY_RATE_DONE = "rate_done_4";
    String KEY_RATE_LATER = "rate_later";
    String KEY_RATE_DISLIKE = "rate_dislike_1";

    String WHITELIST_NAME_PREFIX = "whitelist_name_";

    /**
     * Lower-case two-letter country codes; isEuCountry lower-cases the stored country with
     * Locale.ROOT before the lookup, so "DE" and "de" both match.
     */
    List<String> EU_COUNTRIES = Arrays.asList("at", "be", "bg", "cy", "cz", "de", "dk", "ee", "es", "fi", "fr", "gb", "gr", "hr", "hu", "ie", "it", "lt", "lu", "lv", "mt", "nl", "pl", "pt", "ro", "se", "si", "sk");

    /**
     * Five days and four hours, 446,400,000 ms: the wait after a "later" answer before
     * isTimeToRateAgain turns true again.
     */
    long TIME_TO_RATE_AGAIN = 5 * 24 * 60 * 60 * 1000L + 4 * 60 * 60 * 1000L;

    /**
     * Fourteen days four hours (1,224,000,000 ms) and three days four hours (273,600,000 ms), the
     * gaps measured by the two isTimeToSuggestNoEscape checks.
     */
    long TIME_TO_SUGGEST_NO_ESCAPE_AGAIN = 14 * 24 * 60 * 60 * 1000L + 4 * 60 * 60 * 1000L;
    long TIME_TO_SUGGEST_NO_ESCAPE_IF_NO_ALL_OPTION_AGAIN = 3 * 24 * 60 * 60 * 1000L + 4 * 60 * 60 * 1000L;

    /**
     * Ten days and sixty days are added to the current time when the rate-later timestamp is
     * stored, so they push that timestamp into the future rather than replacing the base wait. The
     * sooner window is half the base, 223,200,000 ms or two days fourteen hours.
     */
    long TIME_TO_RATE_AGAIN_WHEN_CANCEL = 10 * 24 * 60 * 60 * 1000L;
    long TIME_TO_RATE_AGAIN_WHEN_DISLIKE = 60 * 24 * 60 * 60 * 1000L;
    long TIME_TO_RATE_AGAIN_SOONER = TIME_TO_RATE_AGAIN / 2;

    public static final String KEY_ALLOW_NETWORK = "allow_network";

    public static final String KEY_AGREE = "agree";

    public static String KEY_OFFBOX = "offbox";
    public static final String KEY_ALLOW_LAUNCHER = "allow_launcher";
    public static final String KEY_ALLOW_EXTEND_TIME = "detox_allow_extend_time";

    /**
     * Whitelist identifiers double as preference keys: getAppList and saveAppList store the
     * package list of a whitelist under its own identifier.
     */
    public static final String KEY_WHITELIST = "whitelist";
    public static final String KEY_WHITELIST_CONFIG = "whitelist_config";
    public static final String KEY_WHITELIST_FAMILY = "whitelist_family";
    public static final String KEY_WHITELIST_WORK = "whitelist_work";
    public static final String KEY_WHITELIST_STUDY = "whitelist_study";
    public static final String KEY_WHITELIST_OTHER = "whitelist_other";
    public static final String KEY_WHITELIST_DEFAULT = "settings_app_list";
    public static final String KEY_WHITELIST_DISABLED = "whitelist_disabled";

    /**
     * Holds the identifier of the active whitelist; when absent, getCurrentWhitelist derives a
     * default from the KEY_WHITELIST flag.
     */
    public static final String KEY_WHITELIST_CURRENT = "whitelist_current";
    /**
     * Time limits are stored under two key forms: prefix + current whitelist + "_" + whitelist,
     * and prefix + whitelist alone as a fallback.
     */
    public static final String KEY_WHITELIST_TIME_LIMIT_PREFIX = "whitelist_limit_";

    public static final String KEY_WHITELIST_REMOVE = "whitelist_remove";
    public static final String KEY_WHITELIST_RENAME = "whitelist_rename";


    public static final String KEY_NO_ESCAPE = "no_escape";
    public static final String KEY_NO_ESCAPE_NEVER = "no_escape_dialog_never";
    public static final String KEY_NO_ESCAPE_SUGGEST_TIME = "no_escape_suggest_time";
    public static final String KEY_NO_ESCAPE_SUGGEST_TIME_IF_NO_ALL_OPTION = "no_escape_suggest_time_if_no_all_options";

    public static final String KEY_SCHEDULE_DETOX = "schedule_detox";
    public static final String KEY_SCHEDULE_LOCK = "schedule_lock";

    public static final String KEY_CUSTOM_DURATION = "custom_duration";
    public static final String KEY_CUSTOM_DURATION_VALUE = "custom_duration_value";

    public static final String KEY_VOLUME_DOWN = "volume_down";
    public static final String KEY_VOLUME_REVERT = "volume_revert";
    public static final String KEY_MUTED = "muted";
    public static final String KEY_DO_UNMUTE = "do_unmute";
    public static final String KEY_TASKER = "tasker";

    public static final String KEY_LAST_QUIT = "last_quit";

    public static final String KEY_LOOP_STATE = "detox_loop_state";

    public static final String KEY_SHOW_BLOCK_WEB = "show_block_web";

    public static final String KEY_LOCAL_INAPP_PRICE = "local_inapp_price";

    public static final String KEY_RATE_LATER_PS = "rate_later_play_store";

    public static final String KEY_SHOW_TIPS = "show_tips";

    public static final String KEY_SKIP_TOUR = "skip_tour";

    public static final String KEY_ANALYTICS_ENABLED =  "analytics_enabled";

    public static final String KEY_FIRST_USE =  "settings_first_use";
    public static final String KEY_HOW_IT_WORKS = "settings_how_it_works";
    public static final String KEY_ANALYTICS = "analytics";

    public static final String KEY_EMERGENCY_INITIAL = "emergency_initial";
    public static final String KEY_EMERGENCY_PER_DAY = "emergency_per_day";

    public static final String KEY_APP_USAGE = "app_usage";

    public static final String KEY_WALLPAPER = "wallpaper";

    public static final String KEY_CHARITY_DONATION = "charity_donation";
    public static final String KEY_INSTALL_TIME = "install_time";

    public static final String KEY_SCHEDULE_LOCK_LAST_TIMESTAMP = "schedule_lock_last_timestamp";

    public static final String KEY_ACHIEVEMENTS =  "achievements";

    public static final String KEY_SILENT_MODE = "silent_mode";
    public static final String KEY_HIDE_IN_PHONE_CALL = "hide_in_phone_call2";

    public static final String KEY_HIDE_STATUS = "hide_status";

    public static final String KEY_INTEGRATION_SAA = "integration_saa";

    public static final String KEY_NO_EMERGENCY = "no_emergency";
    public static final String KEY_HIDE_NOTIFICATIONS = "hide_notifications";

    public static final String KEY_TIME_LIMIT_MODE = "time_limit_mode";

    public static final String GRAYSCALE = "grayscale";

    public static final String KEY_MENTOR_SETTINGS_RESTRICTION = "mentor_settings_restriction";

    public static final String KEY_XIAOMI_WARNING = "xiaomi_warning";


    public static final String KEY_BLOCKED_URL_ALLOW_ADD = "blocked_url_allow_adding";

    public static final String KEY_PURCHASE_PENDING = "purchase_pending_time";

    public static final String KEY_SETTINGS_SCHEDULED_PROFILES = "settings_scheduled_profiles";
    public static final String KEY_CONGRATS_SCREEN = "show_congrats";

    public static final String PREF_MCG = "mcg";

    private Context context;

    /**
     * Upper bound applied by getScoreOffset, whatever value was stored.
     */
    public static final int MAX_SCORE_OFFSET = 20000;
    public static final float MAX_SCORE_BONUS = 100f;
    public static final float SCORE_BONUS = 2f;

    public static final String KEY_SETTINGS_CATEGORY_SCHEDULE = "category_schedule";
    public static final String KEY_SETTINGS_CATEGORY_WHITELIST = "category_whitelist";
    public static final String KEY_SETTINGS_CATEGORY_DETOX = "category_detox";
    public static final String KEY_SETTINGS_CATEGORY_WEB = "category_web";
    public static final String KEY_SETTINGS_CATEGORY_ACCOUNTABILITY = "category_accountability";
    public static final String KEY_SETTINGS_CATEGORY_NO_ESCAPE = "category_no_escape";
    public static final String KEY_SETTINGS_CATEGORY_INTEGRATION = "category_integration";
    public static final String KEY_SETTINGS_CATEGORY_PRIVACY = "category_privacy";

    public static final String KEY_MY_TODO_TIPS = "my_todo_tips";
    public static final String KEY_MOTIVATION_FEE = "motivation_fee";
    public static final String KEY_SCORE_OFFSET = "score_offset";
    public static final String KEY_SCORE_BONUS = "score_bonus";

    public static final String KEY_CURRENT_CHALLENGE = "current_challenge";
    /**
     * Per-type duration key: this prefix followed directly by the enum constant's name, with no
     * separator.
     */
    public static final String KEY_DETOX_DURATION_PREFIX = "detox_duration";

    public static final String KEY_AUTOMATE = "automate";

    public static final String PROFILE_SEPARATOR = "@@@";

    /**
     * A mentor code is valid only when it parses as a long, divides evenly by MENTOR_DIVIDER and
     * lies strictly between MENTOR_MIN / 100 and MENTOR_MIN * 10.
     */
    public static final long MENTOR_DIVIDER = 677L;
    public static final long MENTOR_MIN = 1000000000L;

    /**
     * Process-wide list, seeded once in the static block. getAllowedUrls returns the list itself,
     * not a copy, so every caller shares and can change the same list.
     */
    private static List<String> allowedUrls = new ArrayList();

    static {
        allowedUrls.add("google.com");
    }

    /**
     * The context is kept for every preference lookup, resource read and file path below.
     */
    public Settings(Context context) {
        this.context = context;
    }

    public static List<String> getAllowedUrls() {
        return allowedUrls;
    }

    /**
     * A null challenge stores null, which removes the key. commit writes synchronously, so
     * getCurrentChallenge called right after sees the new value.
     */
    public void setCurrentChallenge(Challenge challenge) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(KEY_CURRENT_CHALLENGE, challenge == null ? null : challenge.toString());
        edit.commit();
    }

    public Challenge getCurrentChallenge() {
        return Challenge.parseFromString(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CURRENT_CHALLENGE, null));
    }

    /**
     * Type C has no configurable duration and is rejected with IllegalArgumentException, in both
     * the getter and the setter. For other types the type's own default time applies until a value
     * is saved.
     */
    public long getChallengeDuration(Challenge.ChallengeType type) {
        if (type == Challenge.ChallengeType.C) throw new IllegalArgumentException();
        return getPrefLong(KEY_DETOX_DURATION_PREFIX + type.name(), type.getDefaultTime());
    }

    public void setChallengeDuration(Challenge.ChallengeType type, long duration) {
        if (type == Challenge.ChallengeType.C) throw new IllegalArgumentException();
        save(KEY_DETOX_DURATION_PREFIX + type.name(), duration);
    }


    String KEY_IGNORE_BACKGROUND_RESTRICTED_WARNING = "key_ignore_background_restricted_warning";
    /**
     * Appends Build.DEVICE, so the flag holds for one device build name; on a device reporting a
     * different name the key differs and the stored flag is not found.
     */
    private String getDeviceSpecificKey(String key) {
        return key + "_" + Build.DEVICE;
    }

    public void setIgnoreBackgroundRestrictedWarning() {
        save(getDeviceSpecificKey(KEY_IGNORE_BACKGROUND_RESTRICTED_WARNING), true);
    }

    public boolean isIgnoreBackgroundRestrictedWarning() {
        return getPrefBoolean(getDeviceSpecificKey(KEY_IGNORE_BACKGROUND_RESTRICTED_WARNING), false);
    }

    /**
     * Grayscale is on unless the user has stored false.
     */
    public boolean isGrayscale() {
        return getPrefBoolean(GRAYSCALE, true);
    }

    public boolean isBlockedUrlAllowAdding() {
        return getPrefBoolean(KEY_BLOCKED_URL_ALLOW_ADD, true);
    }

    /**
     * Uses commit, unlike the save helpers, so the price is written before this method returns.
     */
    public void setLocalInappPrice(String price) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(KEY_LOCAL_INAPP_PRICE, price);
        edit.commit();
    }

    public void setDetoxBrowserBlockedUrls(String blocked) {  save(KEY_BLOCKED_URL, blocked); }

    /**
     * The blocked list is one newline-separated string; the built-in list is returned until
     * anything is stored.
     */
    public String getDetoxBrowserBlockedUrls() {return getPrefString(KEY_BLOCKED_URL, DEFAUL_BLOCKED_URLS); }



    /**
     * A null or blank URL is ignored. The URL is added only when checkUrlAllowed passes it, then
     * the whole list is written back.
     */
    public void addBlockedUrl(String url) {
        if (url == null || url.trim().length() == 0) return;

        // Reads through AppContext.settings() rather than this instance; both reach the same
        // preference store.
        List<String> blockedUrls = new ArrayList(Arrays.asList(AppContext.settings().getDetoxBrowserBlockedUrls().split("\n")));
        // checkUrlAllowed returns false for an IP address, for a URL already matched by a blocked
        // entry, and, when an allowed list is set, for a URL matching none of its entries. In
        // those cases nothing is added, which also keeps an already-covered URL from being stored
        // twice.
        if (checkUrlAllowed(url.trim())) {
            blockedUrls.add(url.trim());
        }

        // Every entry is followed by a newline, including the last, matching the format of the
        // default list.
        StringBuilder builder = new StringBuilder();
        for (String blockedUrl: blockedUrls) {
            builder.append(blockedUrl);
            builder.append("\n");
        }

        setDetoxBrowserBlockedUrls(builder.toString());
    }

    /**
     * True when nothing is stored or the stored string equals the default exactly.
     */
    public boolean isDetoxBrowserBlockedDefault() {
        return getPrefString(KEY_BLOCKED_URL, null) == null || DEFAUL_BLOCKED_URLS.equals(getPrefString(KEY_BLOCKED_URL, null));
    }

    public boolean isAllowNetworkSettings() { return getPrefBoolean(KEY_ALLOW_NETWORK, true); }

    public void setAllowNetworkSettings(boolean allow) { save(KEY_ALLOW_NETWORK, allow); }


    public void setDetoxBrowserAllowedUrls(String blocked) {  save(KEY_ALLOWED_URL, blocked); }

    /**
     * A blank allowed list is reported as null, so checkUrlAllowed takes its "everything allowed"
     * branch.
     */
    public String getDetoxBrowserAllowedUrls() {
        String urls = getPrefString(KEY_ALLOWED_URL, null);
        if (urls != null && "".equals(urls.trim())) return null;
        return urls;
    }

    /**
     * Checks run in a fixed order. An IP-address URL is refused first. Then any blocked entry
     * found as a substring refuses the URL. Then, with the no-video switch on, two hard-coded
     * video patterns are refused. Finally a non-empty allowed list admits only URLs that match one
     * of its entries, while an empty one admits everything left.
     */
    public boolean checkUrlAllowed(String originalUrl) {
        String[] blockedUrls = AppContext.settings().getDetoxBrowserBlockedUrls().split("\n");

        Pattern ipAddress = Pattern.compile("^(https:\\/\\/|http:\\/\\/){0,1}\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.*?");
        Matcher ipMatcher = ipAddress.matcher(originalUrl);
        if (ipMatcher.find()) {
            Logger.logInfo("Block: IP address '"+originalUrl+"'");
            return false;
        }

        boolean blocked = false;
        for (String blockedUrl : blockedUrls) {

            if(blockedUrl != null && !blockedUrl.trim().isEmpty() && originalUrl.toLowerCase().contains(blockedUrl.trim().toLowerCase())) {
                blocked = true;
                Logger.logInfo("Block: '" + originalUrl + "' blocked because '" + blockedUrl + "'");
                break;
            }
        }

        if (!blocked) {
            Logger.logInfo("Block: "+originalUrl+" NOT blocked");

            // The video switch is consulted only for URLs that survived the blocked list.
            if (isDetoxBrowserNoVideo()) {
                if (originalUrl.contains("youtube.com")) {
                    Logger.logInfo("Block: YT '"+originalUrl+"'");
                    return false;
                }

                // A search URL is refused only when all three fragments appear together, so an
                // ordinary search without the video parameter passes.
                if (originalUrl.contains("google.") && originalUrl.contains("/search") && originalUrl.contains("&tbm=vid")) {
                    Logger.logInfo("Block: Google Videos '"+originalUrl+"'");
                    return false;
                }
            }


            // A non-empty allowed list turns filtering into an allow-list: anything not matching
            // one of its entries is refused.
            String allowedUrl = AppContext.settings().getDetoxBrowserAllowedUrls();
            if (allowedUrl != null && !allowedUrl.trim().isEmpty()) {
                String[] allowed = allowedUrl.split("\n");
                for (String url : allowed) {
                    if(url != null && !url.trim().isEmpty() && originalUrl.toLowerCase().contains(url.trim().toLowerCase()) && !originalUrl.toLowerCase().contains("#"+url.trim().toLowerCase())) {
                        Logger.logInfo("Block: "+originalUrl+" NOT blocked because is one of ALLOWED");
                        return true;
                    }
                }

                Logger.logInfo("Block: "+originalUrl+" NOT ALLOWED");
                return false;
            } else {
                Logger.logInfo("Block: "+originalUrl+" NOT blocked because all is ALLOWED");
                return true;
            }
        }

        // Reached only when a blocked entry matched.
        return false;
    }

    public void setDetoxBrowserHomeUrl(String homeUrl) {  save(KEY_HOME_URL,  homeUrl); }

    /**
     * The default home page depends on the JavaScript flag: a full search page with JavaScript on,
     * a lightweight page without it. A stored home URL overrides both.
     */
    public String getDetoxBrowserHomeUrl() {
        boolean js = isDetoxBrowserJavascript();
        return getPrefString(KEY_HOME_URL, js ? "https://www.google.com" : "https://lite.duckduckgo.com/lite");
    }

    public boolean isDetoxBrowserJavascript() {  return getPrefBoolean(KEY_JAVASCRIPT, true); }

    public boolean isDetoxBrowserNoVideo() {  return getPrefBoolean(KEY_NO_VIDEO, false); }

    public boolean isDetoxBrowserNoImg() {  return getPrefBoolean(KEY_NO_IMAGES, false);
    }

    public void setDetoxBrowserJavascript(boolean js) {  save(KEY_JAVASCRIPT, js);
    }

    /**
     * The fallback price comes from a string resource whose name is built from the fee, e.g. fee
     * "2" looks up "inapp_price_default2". A stored price always takes precedence.
     */
    public String getLocalInappPrice() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "inapp_price_default" + getMotivationFee();
        return preferences.getString(KEY_LOCAL_INAPP_PRICE, context.getString(ResourceUtil.getResourceByName(R.string.class, key)));
    }

    /**
     * Stored as given; getScoreOffset caps the value on read, not here.
     */
    public void setScoreOffset(int score) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(KEY_SCORE_OFFSET, score);
        edit.commit();
    }

    private void setCountryUpdatedTimestamp() {
        save(KEY_COUNTRY_UPDATE_TIME, System.currentTimeMillis());
    }

    /**
     * Backdates the timestamp by the window plus 1 ms, so the elapsed time is already past
     * COUNTRY_UPDATE_TIME and isTimeToUpdateCountry returns true, provided a country is stored.
     */
    public void resetCountryUpdatedTimestamp() {
        save(KEY_COUNTRY_UPDATE_TIME, System.currentTimeMillis() - COUNTRY_UPDATE_TIME - 1); // enforce update
    }

    private long getCountryUpdatedTimestamp() {
        return getPrefLong(KEY_COUNTRY_UPDATE_TIME, 0);
    }

    /**
     * Whitespace-only input becomes null, which removes the key. The timestamp is refreshed in
     * every case, including when the country is cleared.
     */
    public void setCountry(String country) {
        if (country != null && country.trim().equals("")) { // enforce null
            country = null;
        }
        save(KEY_COUNTRY, country == null ? null : country.trim());
        setCountryUpdatedTimestamp();
    }

    /**
     * getCountry falls back to the default locale's country, so an unset preference can still
     * count as an EU country.
     */
    public boolean isEuCountry() {
        String country = getCountry();
        return country != null && EU_COUNTRIES.contains(country.toLowerCase(Locale.ROOT));
    }

    public boolean isUsCountry() {
        String country = getCountry();
        return country != null && "us".equalsIgnoreCase(country.trim());
    }

    /**
     * Returns true when no country has been stored yet, or the stored one is older than the window.
     */
    public boolean isTimeToUpdateCountry() {
        // When a country is stored but its timestamp was never written (read as 0), this returns
        // false, so no refresh is triggered until setCountry or resetCountryUpdatedTimestamp runs.
        if (getPrefString(KEY_COUNTRY, null) == null) return true; // update if not set yet
        long lastUpdated = getCountryUpdatedTimestamp();
        return lastUpdated != 0 && (System.currentTimeMillis() - lastUpdated) > COUNTRY_UPDATE_TIME;
    }

    public String getCountry() {
        // The locale fallback is computed on each call and never saved, so it follows changes to
        // the device locale.
        return getPrefString(KEY_COUNTRY, Locale.getDefault().getCountry());
    }

    /**
     * The offset is added only when positive; getScoreOffset caps it at MAX_SCORE_OFFSET. For
     * example, a score of 150.5 with a stored offset of 30000 gives 20150.5.
     */
    public float getTotalScore() {
        Achievements achievements = new Achievements();
        achievements.calculate(AppContext.settings().getAchievements());
        int offset = AppContext.settings().getScoreOffset();
        float score = achievements.getScore();
        return offset > 0  ? (score + offset) : score;
    }

    public int getScoreOffset() {
        return Math.min(PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_SCORE_OFFSET, 0), MAX_SCORE_OFFSET);
    }
    
    /**
     * Custom tips are one newline-separated string, trimmed before splitting. When it is missing
     * or blank, the bundled tips array is returned.
     */
    public String[] getTodoTips() {
        String[] defaultTips = context.getResources().getStringArray(R.array.tips);
        String customTips = getPrefString(KEY_MY_TODO_TIPS, null);
        if (customTips != null && customTips.trim().length() != 0) {
            String[] split = customTips.trim().split("\n");
            if (split.length > 0) {
                return split;
            }
        }
        return defaultTips;
    }

    public static final String KEY_EMERGENCY_DURATION = "emergency_use_duration";
    /**
     * Stored as a string of milliseconds; the default is 120,000 ms (two minutes). An unparsable
     * value is logged and replaced by the default.
     */
    public Long getEmergencyDuration() {
        return getPrefStringAsLong(KEY_EMERGENCY_DURATION, 2 * 60 * 1000L);
    }

    /**
     * Like the emergency settings below, this integer is kept as a string and parsed on read, with
     * the default returned on a parse failure.
     */
    public int getTimeLimitMode() {
        return getPrefStringAsInt(KEY_TIME_LIMIT_MODE, 0);
    }

    public int getInitialEmergencyUse( ) {
        return getPrefStringAsInt(KEY_EMERGENCY_INITIAL, 3);
    }

    public int getEmergencyUsePerDay() {
        return getPrefStringAsInt(KEY_EMERGENCY_PER_DAY, 3);
    }

    /**
     * Allowance grows with the challenge's time in progress: initial uses plus per-day uses scaled
     * to milliseconds, floored. With defaults 3 and 3 after 36 hours: 3 + floor(1.5 days × 3) = 3
     * + 4 = 7. No emergency mode or no challenge gives 0.
     */
    public int getAvailableEmergencyUse(Challenge challenge) {
        if (isNoEmergency() || challenge == null) return 0;
        int initial = getInitialEmergencyUse();
        float perMillis = getEmergencyUsePerDay() / (24f * 60f * 60f * 1000f);
        return initial + (int)Math.floor(challenge.getChallengeTimeInProgress() * perMillis);
    }

    public int getEmergencyUseLeft( ) {
        if (getCurrentChallenge() != null) return getEmergencyUseLeft(getCurrentChallenge());
        else return 0;
    }

    /**
     * Never negative: uses beyond the allowance report 0 left.
     */
    public int getEmergencyUseLeft(Challenge challenge) {
        return Math.max(0, getAvailableEmergencyUse(challenge) - challenge.getEmergencyUse());
    }

    /**
     * Absent and empty both count as having no mentor code.
     */
    public String getYourMentorsCode() {
        String code = getPrefString(KEY_MENTOR_YOUR_MENTORS_CODE, null);
        // Emptying the mentor's code field stores "", which means no code.
        return "".equals(code) ? null : code;
    }

    public boolean hasMentorsCode() {
        return getYourMentorsCode() != null;
    }

    /**
     * Tests the raw preference, so a stored empty string counts as present here, unlike
     * hasMentorsCode.
     */
    public boolean hasYouAreMentorCode() {
        return getPrefString(KEY_MENTOR_YOU_ARE_MENTOR_CODE, null) != null;
    }

    /**
     * Lazily generates and persists a code on first request, so later calls return the same code.
     */
    public String getYouAreMentorCode() {
        String code =  getPrefString(KEY_MENTOR_YOU_ARE_MENTOR_CODE, null);
        if (code == null) {
            code = generateMentorCode();
            setYouAreMentorCode(code);
        }
        return code;
    }

    /**
     * null clears the stored code and reports success. An invalid code leaves the stored value
     * unchanged and returns false.
     */
    public boolean setYourMentorsCode(String code) {
        if (code == null) {
            save(KEY_MENTOR_YOUR_MENTORS_CODE, null); // clear mentor code
            return true;
        }

        if (validateMentorCode(code)) {
            save( KEY_MENTOR_YOUR_MENTORS_CODE, code);
            return true;
        } else {
            return false;
        }
    }

    public void setYouAreMentorCode(String code) {
        save(KEY_MENTOR_YOU_ARE_MENTOR_CODE,  code);
    }

    public void setLastQuitTime(long time) {  save(KEY_LAST_QUIT,  time); }

    /**
     * -1 means no quit has been recorded; isLastQuitTimeAfter relies on that sentinel.
     */
    public long getLastQuitTime() { return getPrefLong(KEY_LAST_QUIT,  -1); }

    public void setPurchasePending() {
        save(KEY_PURCHASE_PENDING,  System.currentTimeMillis());
    }

    public void resetPurchasePending() { save(KEY_PURCHASE_PENDING,  -1L); }

    public long getPurchasePending() { return getPrefLong(KEY_PURCHASE_PENDING,  -1); }

    /**
     * A purchase counts as pending for eight minutes after setPurchasePending; the reset value -1
     * is never pending.
     */
    public boolean isPurchasePending() {
        long purchasePending = getPurchasePending();
        return  purchasePending != -1L && (System.currentTimeMillis() - purchasePending) < TimeUnit.MINUTES.toMillis(8);
    }

    /**
     * Without a recorded quit this returns false. Otherwise it returns true when the quit happened
     * at or after the given time.
     */
    public boolean isLastQuitTimeAfter(long time) {
        if (getLastQuitTime() == -1 ) return false;
        return getLastQuitTime() >= time;
    }


    /**
     * Both bounds are inclusive: Math.random() times (max - min + 1), truncated, plus min.
     */
    public static long range(long min, long max) {
        return (long)(Math.random()*((max-min)+1))+min;
    }

    /**
     * Example: "1354000000" is 677 × 2,000,000 and lies between 10,000,000 and 10,000,000,000, so
     * it is valid; "1354000001" fails the divisibility test, and "abc" fails parsing and returns
     * false.
     */
    public boolean validateMentorCode(String code) {
        try {
            long scode = Long.parseLong(code);
            return (scode % MENTOR_DIVIDER == 0 && scode > MENTOR_MIN / 100 && scode < MENTOR_MIN * 10);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Trace: range gives a value in [1,000,000,000, 2,147,483,647]; modulo 1,000,000,000 leaves 0
     * to 1,147,483,647. A result below a billion has a billion times RandUtil.range(1, 9) added to
     * it. Rounding down to a multiple of 677 then makes it pass validateMentorCode; e.g.
     * 1,500,000,000 with multiplier 2 becomes 2,500,000,000, then 2,499,999,874.
     */
    public String generateMentorCode() {
        long code =  Math.abs(range(1000000000L, 0x7FFFFFFFL) % 1000000000L);
        if (code < 1000000000L) code = code + 1000000000L * RandUtil.range(1, 9);
        if (code < 1000000000L) code = code + 1000000000L * RandUtil.range(1, 9);
        return String.valueOf(code - code % MENTOR_DIVIDER);
    }

    public String generateUnlockCode(String code) {
        return generateUnlockCode(code, 0);
    }

    /**
     * Hashes the code followed by a ten-digit UTC stamp of year, month, day and hour, so the
     * result changes every hour. A non-zero hours value shifts the stamp; -1 yields the previous
     * hour's code.
     */
    public String generateUnlockCode(String code, int hours) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(utc);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        format.setTimeZone(utc);
        if (hours != 0) { // allows different codes in past/future for tolerant time comparison
            calendar.add(Calendar.HOUR, hours);
        }
        return HashUtil.hash(code + format.format(calendar.getTime()));
    }

    /**
     * The fee is kept as a string; "1" applies until another value is saved.
     */
    public String getMotivationFee() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_MOTIVATION_FEE, "1");
    }

    public void setMotivationFee(String fee) {
        save(KEY_MOTIVATION_FEE, fee);
    }

    /**
     * The lock lead time is kept as a string of minutes, e.g. "30" gives 1,800,000 ms; unset means
     * 0, which disables the lock in isLockedBecauseDetoxScheduledSoon.
     */
    public long getScheduleLockMillis() {
        long minutes = getPrefStringAsLong(Settings.KEY_SCHEDULE_LOCK, 0L);
        return minutes * 60L * 1000L;
    }

    /**
     * Builds the product id from the fee: "2" gives "fee2" and "5" gives "fee5_charity". A
     * non-numeric fee is still inserted as-is, without a suffix.
     */
    public String getCurrentInappSku() {
        String inAppKey = "fee";
        String fee = getMotivationFee();
        String suffix = "";

        try {
            int feeInt = Integer.parseInt(fee);
            if (feeInt > 3) suffix = "_charity";
        } catch (NumberFormatException e) {
            // incorrect motivation fee
        }

        return inAppKey + fee + suffix;
    }

    /**
     * The count never drops below 0. The challenge is loaded, changed and saved back, because it
     * exists only as its stored string.
     */
    public int decreaseEmergency() {
        Challenge challenge = getCurrentChallenge();

        if (challenge != null && challenge.getEmergencyUse() > 0) {
            challenge.setEmergencyUse(challenge.getEmergencyUse() - 1);
            setCurrentChallenge(challenge);
            return challenge.getEmergencyUse();

        }
        return 0;
    }

    /**
     * Same load-modify-save round trip as decreaseEmergency; without a current challenge nothing
     * is stored and 0 is returned.
     */
    public int increaseEmergency( ) {
        Challenge challenge = getCurrentChallenge();

        if (challenge != null) {
            challenge.setEmergencyUse(challenge.getEmergencyUse() + 1);
            setCurrentChallenge(challenge);
            return challenge.getEmergencyUse();
        }
        return 0;
    }

    /**
     * The stored set is copied before adding, because the set returned by getStringSet must not be
     * modified in place. A challenge whose string form is already present adds nothing.
     */
    public void addAchievement(Challenge achievement) {
        Set<String> achievements = new HashSet<String>(PreferenceManager.getDefaultSharedPreferences(context).getStringSet(KEY_ACHIEVEMENTS, new HashSet<String>()));
        if (!achievements.contains(achievement.toString()))  {
            achievements.add(achievement.toString());
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putStringSet(KEY_ACHIEVEMENTS, achievements);
        edit.commit();
    }

    /**
     * Achievements are parsed from the stored string set, which has no order, then sorted by start
     * time ascending.
     */
    public List<Challenge> getAchievements() {
        List<Challenge> list = new ArrayList<Challenge>();
        for (String a: PreferenceManager.getDefaultSharedPreferences(context).getStringSet(KEY_ACHIEVEMENTS, new HashSet<String>())) {
           list.add(Challenge.parseFromString(a));
        }
        Collections.sort(list, new Comparator<Challenge>() {
            @Override
            public int compare(Challenge c1, Challenge c2) {
                return (new Long(c1.getStartTime())).compareTo(c2.getStartTime());
            }
        });

        return list;
    }

    public boolean isFirstUse() { return getPrefBoolean(KEY_FIRST_USE, true); }

    public boolean isAnalytics() { return getPrefBoolean(KEY_ANALYTICS, true); }

    /**
     * Analytics needs both the analytics flag and the agreement; agreeing alone is not enough if
     * analytics was later switched off.
     */
    public boolean isAnalyticsEnabled() { return  isAnalytics() && isAgree(); }

    public boolean isAgree() { return getPrefBoolean( KEY_AGREE, false); }

    /**
     * Agreeing also switches analytics on, so isAnalyticsEnabled becomes true.
     */
    public void setAgree() {
        save( KEY_AGREE, true);
        setAnalytics(true);
    }

    public void setAnalytics(boolean analytics) { save(KEY_ANALYTICS, analytics);  }

    public boolean isAllowSystemLauncher() { return getPrefBoolean(KEY_ALLOW_LAUNCHER, false); }

    public boolean isAllowDetoxBrowser() {  return getPrefBoolean(  KEY_DETOX_BROWSER, false); }

    public void setAllowDetoxBrowser(boolean enable) {  save(KEY_DETOX_BROWSER, enable); }

    public boolean isAllowExtendTime() { return getPrefBoolean(KEY_ALLOW_EXTEND_TIME, true); }

    public boolean isWhitelistRemove() {
        return getPrefBoolean(KEY_WHITELIST_REMOVE, false);
    }

    /**
     * Returns true the first time a key is asked for, under the stored flag "show_" + key, and
     * false on every later call, because the flag is cleared before returning.
     */
    public boolean isShowOnce(String key) {
        String showKey = "show_" + key;
        boolean showed  = getPrefBoolean(showKey, true);
        if (showed) {
            save(showKey, false);
            return true;
        }
        return false;
    }

    public boolean isSilentMode( ) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SILENT_MODE, false); }


    public boolean isVolumeDown( ) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_VOLUME_DOWN, false); }

    public int getVolumeRevert( ) {
        return getPrefInt(KEY_VOLUME_REVERT, 0);
    }

    public void setVolumeRevert(int volume) { save(KEY_VOLUME_REVERT, volume);  }

    /** The current challenge has muted, in this process or in one before a restart. */
    public boolean isMuted() { return getPrefBoolean(KEY_MUTED, false); }

    public void setMuted(boolean muted) { save(KEY_MUTED, muted); }

    /**
     * Unmuting is on unless the user has stored false.
     */
    public boolean isDoUnmute() { return getPrefBoolean(KEY_DO_UNMUTE, true); }

    public void setDoUnmute(boolean doUnmute) { save(KEY_DO_UNMUTE, doUnmute); }

    public boolean isShowCongrats() { return getPrefBoolean(KEY_CONGRATS_SCREEN, true); }

    public boolean isHideInPhoneCall( ) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_HIDE_IN_PHONE_CALL, false); }

    public boolean isHideStatus( ) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_HIDE_STATUS, false); }

    public boolean isShowTips() { return getPrefBoolean(KEY_SHOW_TIPS, true);  }

    public boolean isWallpaper( ) { return getPrefBoolean(KEY_WALLPAPER, false); }

    /**
     * Fixed path inside the app's private files directory; the file may not exist.
     */
    public File getPhotoWallpaperFile() { return new File(context.getFilesDir(), "photo_wallpaper"); }

    /**
     * Trace of the two tests: a stored true for KEY_WHITELIST yields KEY_WHITELIST_DEFAULT as the
     * fallback, while a stored false or no stored value yields KEY_WHITELIST_DISABLED. A value
     * stored under KEY_WHITELIST_CURRENT overrides either.
     */
    public String getCurrentWhitelist( ) {
        boolean WHITELIST_ON_BY_DEFAULT = true;

        // default depends on the legacy whitelist flag
        int whitelist_current_default = 0;
        if (getPrefBoolean(KEY_WHITELIST, WHITELIST_ON_BY_DEFAULT)
                && !getPrefBoolean(KEY_WHITELIST, !WHITELIST_ON_BY_DEFAULT)) {
            whitelist_current_default = 1;
        }

        if (whitelist_current_default == 0 && getPrefBoolean(KEY_WHITELIST, WHITELIST_ON_BY_DEFAULT)) {
            whitelist_current_default = 0;
        } else {
            whitelist_current_default = 1;
        }

        return getPrefString(Settings.KEY_WHITELIST_CURRENT, whitelist_current_default == 1 ? KEY_WHITELIST_DISABLED : KEY_WHITELIST_DEFAULT);
    }

    /**
     * The limit for the pair (current whitelist, whitelist) is looked up first, then the limit for
     * the whitelist alone. -1 means no limit is stored under either key.
     */
    public int getWhitelistTimeLimit(String currentWhitelist, String whitelist) {
        int limit = getPrefInt(Settings.KEY_WHITELIST_TIME_LIMIT_PREFIX + currentWhitelist + "_" + whitelist, -1);
        if (limit == -1) {
            return getPrefInt(Settings.KEY_WHITELIST_TIME_LIMIT_PREFIX+ whitelist, -1);
        } else {
            return limit;
        }
    }

    /**
     * Writes both key forms, so the generic fallback always carries the most recent limit set for
     * that whitelist under any current whitelist.
     */
    public void setWhitelistTimeLimit(String currentWhitelist, String whitelist, int limitInMinutes) {
        save(Settings.KEY_WHITELIST_TIME_LIMIT_PREFIX + currentWhitelist + "_" + whitelist, limitInMinutes);
        save(Settings.KEY_WHITELIST_TIME_LIMIT_PREFIX+ whitelist, limitInMinutes);
    }

    public String getCurrentWhitelistName() {
        return getWhitelistName(getCurrentWhitelist());
    }

    public void setWallpaper(boolean wallpaper) {  save(KEY_WALLPAPER, wallpaper); }

    public void setLoopState(int state) {
        save(KEY_LOOP_STATE, state);
    }
    public int getLoopState(){
        return getPrefInt(KEY_LOOP_STATE, 0);
    }
    /**
     * Cycles through 0, 1, 2 and back to 0.
     */
    public void incLoopState(){
        int state = getLoopState();
        state++;
        if (state > 2) {
            state = 0;
        }
        setLoopState(state);
    }

    /**
     * apply writes asynchronously, unlike the commit used by some setters above.
     */
    public void setHideInPhoneCall(boolean hide) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(KEY_HIDE_IN_PHONE_CALL, hide);
        edit.apply();
    }

    public long getScheduleLockLastTimestamp() {
        return getPrefLong(KEY_SCHEDULE_LOCK_LAST_TIMESTAMP, -1L);
    }
    public void setScheduleLockSet() {
        save(KEY_SCHEDULE_LOCK_LAST_TIMESTAMP, System.currentTimeMillis());
    }


    public void setSilentMode(boolean mode) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(KEY_SILENT_MODE, mode);
        edit.apply();
    }

    public boolean isHideNotifications() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_HIDE_NOTIFICATIONS, false);
    }

    public void setHideNotifications(boolean hide) {
        save(KEY_HIDE_NOTIFICATIONS, hide);
    }

    public boolean isSaaIntegeration() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_INTEGRATION_SAA, false);
    }

    public boolean isNoEmergency() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NO_EMERGENCY, false);
    }

    public boolean isNoEscape() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NO_ESCAPE, false);
    }

    public void setCurrentWhitelist(String value) {  save(KEY_WHITELIST_CURRENT, value); }



    /**
     * Any whitelist other than the disabled sentinel counts as active, including names with no
     * stored app list.
     */
    public boolean hasWhitelist() {
        String currentWhitelist = getCurrentWhitelist();
        return !Settings.KEY_WHITELIST_DISABLED.equals(currentWhitelist);
    }

    public void setNoEmergency(boolean emergency) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(KEY_NO_EMERGENCY, emergency);
        edit.apply();
    }


    public int getCustomTimeValue() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_CUSTOM_DURATION_VALUE, 15);
    }

    public void setCustomTimeValue(int time) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(KEY_CUSTOM_DURATION_VALUE, time);
        edit.commit();
    }

    public void setFirstUse(boolean firstUse) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(KEY_FIRST_USE, firstUse);
        edit.commit();
    }


    /**
     * Returns true at most once, because the flag is saved before returning. It requires a
     * matching manufacturer, an active whitelist and an SDK above P.
     */
    public boolean showXiaomiWarning() {
        if (Build.MANUFACTURER.toLowerCase().startsWith("xiaomi") && hasWhitelist() && Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                && !getPrefBoolean(KEY_XIAOMI_WARNING, false ) ) {
            save(KEY_XIAOMI_WARNING, true);
            return true;
        }
        return false;
    }

    /**
     * Returns true at most once, and only while the blocked list is still the default.
     */
    public boolean showBlockWebsites() {
        if (isDetoxBrowserBlockedDefault() && !getPrefBoolean(KEY_SHOW_BLOCK_WEB, false) ) {
            save(KEY_SHOW_BLOCK_WEB, true);
            return true;
        }
        return false;
    }

    /**
     * Sorted by minutes since midnight, so a 07:30 schedule (450) comes before a 22:00 one (1320),
     * whatever the order in which they were saved.
     */
    public List<Schedule> getProfileSchedules() {
        List<String> schedules = loadList(KEY_SETTINGS_SCHEDULED_PROFILES, SCHEDULE_SEPARATOR);
        List<Schedule> result = new ArrayList<>();
        for (String s : schedules) {
            Schedule schedule = new Schedule(s);
            result.add(schedule);
        }

        Collections.sort(result, new Comparator<Schedule>() {
            @Override
            public int compare(Schedule o1, Schedule o2) {
                return Integer.compare(o1.getHour() * 60 + o1.getMinute(), o2.getHour() * 60 + o2.getMinute());
            }
        });
        return result;
    }

    public void setProfileSchedules(List<Schedule> schedules) {
        List<String> result = new ArrayList<>();
        for (Schedule s : schedules) {
            result.add(s.toString());
        }
        // An empty list removes the key entirely through saveList.
        saveList(Settings.KEY_SETTINGS_SCHEDULED_PROFILES, result, SCHEDULE_SEPARATOR);
    }

    /**
     * Removes the entry in its current string form and in three alternative forms, so a matching
     * schedule is deleted whichever of these forms was stored.
     */
    public void deleteProfileSchedules(Schedule schedule) {
        List<String> schedules = loadList(KEY_SETTINGS_SCHEDULED_PROFILES, SCHEDULE_SEPARATOR);
        Logger.logInfo("Removing list " + schedule.toString());
        Logger.logInfo("Removing list " + schedule.toStringLegacy());
        Logger.logInfo("Removing list " + schedule.toStringLegacy2());
        Logger.logInfo("Removing list " + schedule.toStringLegacy3());
        schedules.remove(schedule.toString());
        schedules.remove(schedule.toStringLegacy());
        schedules.remove(schedule.toStringLegacy2());
        schedules.remove(schedule.toStringLegacy3());
        saveList(Settings.KEY_SETTINGS_SCHEDULED_PROFILES, schedules, SCHEDULE_SEPARATOR);
    }

    /**
     * Removing before adding keeps at most one copy of the same string and moves it to the end;
     * display order comes from the sort in getProfileSchedules.
     */
    public void addProfileSchedule(Schedule schedule) {
        List<String> schedules = loadList(KEY_SETTINGS_SCHEDULED_PROFILES, SCHEDULE_SEPARATOR);
        schedules.remove(schedule.toString());
        schedules.add(schedule.toString());
        saveList(Settings.KEY_SETTINGS_SCHEDULED_PROFILES, schedules, SCHEDULE_SEPARATOR);
    }

    /**
     * Only the first call stores a time; later calls leave the original install time in place.
     */
    public void setInstallTime(long time) {
        if (getInstallTime() == -1) {
            save(KEY_INSTALL_TIME,  time);
        }
    }

    public long getInstallTime() { return getPrefLong(KEY_INSTALL_TIME,  -1); }

    public boolean isRateNever() {
        return getPrefBoolean(KEY_RATE_NEVER, false);
    }

    public long getRateLater() {
        return getPrefLong(KEY_RATE_LATER, -1);
    }

    /**
     * Example: setRateLaterCancel stores now + 10 days, so this becomes true only after 10 days
     * plus 5 days 4 hours, 15 days 4 hours in total.
     */
    public boolean isTimeToRateAgain() {
        return getRateLater() == -1 || (System.currentTimeMillis() - getRateLater() > TIME_TO_RATE_AGAIN);
    }

    public boolean isRateDone() {
        return getPrefBoolean(KEY_RATE_DONE, false);
    }

    public boolean isNoEscapeNever() {
        return getPrefBoolean(KEY_NO_ESCAPE_NEVER, false);
    }

    public void setNoEscapeNever() {
        save(KEY_NO_ESCAPE_NEVER, true);
    }
    public void setNoEscapeSuggestTime() {
        save(KEY_NO_ESCAPE_SUGGEST_TIME, System.currentTimeMillis());
    }

    public void setNoEscapeSuggestTimeIfNoAllOption() {
        save(KEY_NO_ESCAPE_SUGGEST_TIME_IF_NO_ALL_OPTION, System.currentTimeMillis());
    }

    public boolean isTimeToSuggestNoEscape() {
        long rateLater = getPrefLong(KEY_NO_ESCAPE_SUGGEST_TIME, -1);
        return (rateLater == -1) || (System.currentTimeMillis() - rateLater > TIME_TO_SUGGEST_NO_ESCAPE_AGAIN);
    }

    public boolean isTimeToSuggestNoEscapeIfNoAllOptions() {
        long rateLater = getPrefLong(KEY_NO_ESCAPE_SUGGEST_TIME_IF_NO_ALL_OPTION, -1);
        return (rateLater == -1) || (System.currentTimeMillis() - rateLater > TIME_TO_SUGGEST_NO_ESCAPE_IF_NO_ALL_OPTION_AGAIN);
    }

    public void setNoEscape() {
        save(KEY_NO_ESCAPE, true);
    }

    public void setRateNever() {
        save(KEY_RATE_NEVER, true);
    }

    public void setRateDone() {
        save(KEY_RATE_DONE, true);
    }

    public void setRateLater() {
        setRateLater(System.currentTimeMillis());
    }

    public void setRateLaterCancel() {
        setRateLater(System.currentTimeMillis() + TIME_TO_RATE_AGAIN_WHEN_CANCEL);
    }

    /**
     * Besides a 60-day push, the dislike flag blocks shouldAskForRatingPlayStore for as long as it
     * is set.
     */
    public void setRateLaterDislike() {
        setRateLater(System.currentTimeMillis() + TIME_TO_RATE_AGAIN_WHEN_DISLIKE);
        setRateDislike(true);
    }

    public void setRateLater(long time) {
        save(KEY_RATE_LATER, time);
    }



    /**
     * Uses half the base window, so after a cancel it turns true after 10 days plus 2 days 14
     * hours.
     */
    public boolean isTimeToRateAgainSooner() {
        return getRateLater() == -1 || (System.currentTimeMillis() - getRateLater() > TIME_TO_RATE_AGAIN_SOONER);
    }

    /**
     * The minimum install age is 90 days on devices matched by isAssholeManufacturer and 30 days
     * otherwise. All four conditions must hold.
     */
    public boolean shouldAskForRatingPlayStore() {
        boolean temperamental = isAssholeManufacturer();
        int minDays = temperamental ? 30 * 3 : 30;

        return isTimeToRateAgainPlayStore() && isTimeToRateAgainSooner() && !isRateDislike() && isInstallTime(minDays);
    }

    public boolean isTimeToRateAgainPlayStore() {
        long rateLaterPlayStore = getRateLaterPlayStore();
        if (rateLaterPlayStore != -1) {
            // After a "never" answer the wait triples to 15 days 12 hours, measured from the
            // stored time.
            if ((System.currentTimeMillis() - rateLaterPlayStore) > (isRateNever() ? TIME_TO_RATE_AGAIN * 3 : TIME_TO_RATE_AGAIN)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public boolean isTimeToRateAgainSoonerPlayStore() {
        return getRateLaterPlayStore() == -1 || (System.currentTimeMillis() - getRateLaterPlayStore() > TIME_TO_RATE_AGAIN_SOONER);
    }

    public void setRateLaterPlayStore() {
        setRateLaterPlayStore(System.currentTimeMillis());
    }

    public void setRateLaterPlayStore(long time) {
        save(KEY_RATE_LATER_PS, time);
    }

    public long getRateLaterPlayStore() {
        return getPrefLong(KEY_RATE_LATER_PS, -1);
    }

    /**
     * Exact, case-insensitive comparison with Build.MANUFACTURER; a null argument returns false.
     */
    public static boolean isManufacturer(String manufacturer) {
        if (manufacturer == null) return false;
        return ( Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().equals(manufacturer.toLowerCase()));
    }

    public boolean isAssholeManufacturer() {
        return isManufacturer("oneplus") ||
                isManufacturer("huawei") ||
                isManufacturer("oppo") ||
                isManufacturer("meizu") ||
                isManufacturer("wiko") ||
                isManufacturer("xiaomi" );
    }

    /**
     * An unknown install time returns false; the elapsed time must be strictly greater than the
     * given number of days.
     */
    public boolean isInstallTime(int dayCount) {
        long installTime = getInstallTime();
        if (installTime == -1 ) {
            return false;
        }
        return (System.currentTimeMillis() - installTime > TimeUnit.DAYS.toMillis(dayCount) );
    }

    public boolean isInstallTimeHours(int hours) {
        long installTime = getInstallTime();
        if (installTime == -1 ) {
            return false;
        }
        return (System.currentTimeMillis() - installTime > TimeUnit.HOURS.toMillis(hours) );
    }

    public boolean isRateDislike() {
        return getPrefBoolean(KEY_RATE_DISLIKE, false);
    }

    public boolean isOffBox() {
        return getPrefBoolean(KEY_OFFBOX, false);
    }

    /**
     * The restriction applies only while a mentor code is also set, so clearing the code lifts it.
     */
    public boolean isMentorSettingsRestriction() {
        return getPrefBoolean(KEY_MENTOR_SETTINGS_RESTRICTION, false) && hasMentorsCode();
    }

    /**
     * Only 32-character input is compared. The mentor's code for the current UTC hour is always
     * accepted. The code for the previous hour is accepted only when the user's own mentor code
     * differs from the stored mentor's code. Reading getYouAreMentorCode may generate and store a
     * code.
     */
    public boolean isMentorQuitCodeValid(String code) {
        if ((code != null && code.length() == 32)) {
            String pastGoodCode = generateUnlockCode(getYourMentorsCode(), 0);
            String futureGoodCode = generateUnlockCode(getYourMentorsCode(), -1);
            Logger.logInfo("Mentor: checking quit code");
            if (code.equals(pastGoodCode) || (code.equals(futureGoodCode) && !getYouAreMentorCode().equals(getYourMentorsCode()))) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

        public void setRateDislike(boolean disliked) {
        save(KEY_RATE_DISLIKE, disliked);
    }

    private String whitelistPrefKey( String name ) {
        return WHITELIST_NAME_PREFIX + name;
    }

    public void setWhitelistName(String key, String name) {
        save(WHITELIST_NAME_PREFIX + key, name);
    }

    /**
     * Returns an array parallel to the input; entries with no name stay null.
     */
    public String[] getWhitelistEntries(CharSequence[] entryValues) {
        String[] strings = new String[ entryValues.length];

        for (int i = 0; i < entryValues.length; i++) {
            String whitelistName = getWhitelistName( entryValues[i].toString() );
            if (whitelistName != null) strings[i] = whitelistName;
        }

        return strings;
    }

    /**
     * A stored custom name wins, with every "%" replaced by "0/0". Otherwise the key is looked up
     * in two parallel resource arrays by index, e.g. the key at position 2 of the values array
     * returns position 2 of the entries array. An unknown key returns null.
     */
    public String getWhitelistName(String key) {
        String customName = getPrefString(whitelistPrefKey(key), null);
        if (customName != null) return customName.replace("%", "0/0");

        String[] whitelists = context.getResources().getStringArray(R.array.current_whitelist_values);
        String[] entryNames = context.getResources().getStringArray(R.array.current_whitelist_entries);

        for (int i = 0; i < whitelists.length; i++) {
            String whitelist = whitelists[i];
            String entryName = entryNames[i];

            if (key.equals(whitelist)) {
                return entryName;
            }
        }
        return null;
    }

    /**
     * Requires at least 40 days since install on manufacturers matched by isAssholeManufacturer
     * and 7 elsewhere, plus finished first use and no stored "never" or "done" answer.
     */
    public boolean shouldAskForRating() {
        boolean temperamental = isAssholeManufacturer();
        int minDays = temperamental ? 40 : 7;
        return !isFirstUse() && isTimeToRateAgain() && !isRateNever() && !isRateDone() && isInstallTime(minDays);
    }

    /**
     * Joins with the separator between items, not after the last. An empty or null list stores
     * null, which removes the key.
     */
    private void saveList(String key, List<String> list, String separator) {
        if (list == null || list.size() == 0) {
            save(key, null);
            return ;
        }
        StringBuilder str = new StringBuilder();
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            String o = iterator.next();
            str.append(o);
            if (iterator.hasNext()) {
                str.append(separator);
            }
        }
        Logger.logDebug("Saving list " + str);
        save(key, str.toString());
    }

    /**
     * The separator is passed to String.split as a regular expression; empty pieces are dropped,
     * so a missing key and an empty string both give an empty list.
     */
    private List<String> loadList(String key, String separator) {
        List<String> result = new ArrayList();
        String list = getPrefString(key,  null);
        if (list == null) {
            return result;
        }
        String[] split = list.split(separator);
        for (String s : split) {
            if (s != null && s.length() > 0) {
                result.add(s);
            }
        }
        Logger.logDebug("Loading list " + result);
        return result;
    }


    public long scheduleDetox(Context context) {
        return scheduleDetox(context, false);
    }

    /**
     * Finds the enabled schedule with the earliest next start that has not already finished,
     * replaces any pending detox alarm with one for that start, and returns its time, or -1 when
     * none qualifies. The duration travels in the intent as milliseconds.
     */
    public long scheduleDetox(Context context, boolean afterBoot) {

        Logger.logInfo("Schedule: Alarm scheduleDetox() after " + afterBoot);

        List<Schedule> profileSchedules = getProfileSchedules();

        long currentTime = System.currentTimeMillis();

        long time = -1;
        long minutes = -1;
        String whitelist = Settings.KEY_WHITELIST_DEFAULT;

        for (Schedule schedule : profileSchedules) {
            if (schedule.getState() == Schedule.STATE_DISABLED) continue;

            // The look-back window is the schedule's duration capped at four hours; a 600-minute
            // schedule looks back only 240 minutes.
            long timeLimitMs = Math.min(schedule.getDuration() * 60L * 1000L, TimeUnit.HOURS.toMillis(4));

            // After a boot, the next alarm is searched from the look-back point, so a session that
            // started before the reboot and is still running is found.
            long scheduleTime = schedule.getNextAlarm(afterBoot ? currentTime - timeLimitMs : currentTime); // to consider session in progress
            if (afterBoot) {
                // If the user quit at or after that start, the interrupted session is not resumed
                // and the schedule moves on to its next start.
                if (isLastQuitTimeAfter(scheduleTime)) {
                    Logger.logInfo("Alarm recent QUIT: not doing past alarms " );
                    scheduleTime = schedule.getNextAlarm(currentTime); // jump to next
                } else {
                    Logger.logInfo("Alarm no recent QUIT: doing past alarms " );
                }
            }

            Logger.logInfo("Alarm considering " + schedule + " next time " + new Date(scheduleTime)
                    + " current candidate " + new Date(time) + " after reboot protection" + new Date(currentTime - timeLimitMs)
                    + " afterBoot " + afterBoot);


            // A session whose end is already past is skipped.
            if (scheduleTime + schedule.getDuration() * 60L * 1000L < currentTime ) {
                Logger.logInfo("Alarm in past" );
                continue;
            }

            if (time == -1) {
                time = scheduleTime;
                minutes = schedule.getDuration();
                whitelist = schedule.getWhitelist();
            } else if (scheduleTime <= time) {
                time = scheduleTime;
                minutes = schedule.getDuration();
                whitelist = schedule.getWhitelist();
            }

        }

        Logger.logInfo("Alarm chosen candidate " + new Date(time) + " " + minutes + " WL " + whitelist );

        // A start in the past shortens the duration by the whole minutes elapsed: a 60-minute
        // session that began 20 minutes ago is sent with 40. With no candidate, time is still -1
        // and this runs too, but the check below then returns -1.
        if (time < currentTime) {
            minutes = minutes - (currentTime - time)/(1000*60L);
            Logger.logInfo("Alarm adjusting duration "  + minutes);
        }

        // This intent is only used to cancel; it is never scheduled. The pending intent made from
        // it is cancelled alongside the service one, so any alarm registered with an equal intent
        // is cleared as well.
        Intent alarmIntent = new Intent("com.fenvalix.ddc.START_DETOX");
        alarmIntent.putExtra("time_extra", minutes * 60L * 1000L);
        alarmIntent.setPackage(context.getPackageName());
        Intent serviceIntent = new Intent(context, ChallengeService.class);
        serviceIntent.setAction("com.fenvalix.ddc.START_DETOX");
        serviceIntent.putExtra("scheduled_extra", true);
        serviceIntent.putExtra("time_extra", minutes * 60L * 1000L);
        serviceIntent.putExtra("whitelist", whitelist);
        serviceIntent.setPackage(context.getPackageName());
        PendingIntent pendingAlarmIntent = new PendingIntentBuilder(context.getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT).getForegroundService();
        PendingIntent pendingServiceIntent = new PendingIntentBuilder(context.getApplicationContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT).getForegroundService();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);


        // Both are cancelled before anything is set, so at most one detox alarm is pending
        // afterwards, and none when no schedule qualifies.
        alarmManager.cancel(pendingServiceIntent);
        alarmManager.cancel(pendingAlarmIntent);
        if (time > -1 && minutes > -1) {

            // The alarm-clock info opens the main screen while the mentor restriction is active,
            // and the schedule screen otherwise.
            Intent intent = AppContext.settings().isMentorSettingsRestriction() ? new Intent(context, MainActivity.class) : new Intent(context, ScheduleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(time, new PendingIntentBuilder(context, 1,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT).getActivity());

            // From API 31 on, exact alarms need a separate grant. Without it, RTC_WAKEUP (wall-clock
            // time) is used with an inexact while-idle alarm, which may fire late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                Logger.logSevere("Cannot schedule EXACT alarms");
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingServiceIntent);
            } else {
                Logger.logInfo("Scheduling EXACT alarms");
                alarmManager.setAlarmClock(alarmClockInfo, pendingServiceIntent);
            }

            Logger.logInfo("Alarm scheduled " + new Date(time));
            return time;
        } else {
            return -1;
        }
    }

    /**
     * Calls scheduleDetox, so checking also re-registers the next alarm. With a 30-minute lock
     * lead and a detox due in 20 minutes, the start minus 30 minutes is already past, so the
     * result is true.
     */
    public boolean isLockedBecauseDetoxScheduledSoon() {
        long time = scheduleDetox(context);
        long scheduleLockMillis = AppContext.settings().getScheduleLockMillis();
        return scheduleLockMillis > 0 && time > System.currentTimeMillis() && (time - scheduleLockMillis) < System.currentTimeMillis();
    }



    /**
     * The save helpers use apply, which writes asynchronously; reads through the same store see
     * the new value at once.
     */
    private void save(String key, int v) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(key, v);
        edit.apply();
    }

    private void save(String key, long v) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong(key, v);
        edit.apply();
    }

    private void save(String key, String v) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(key, v);
        edit.apply();
    }

    private void save(String key, boolean v) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(key, v);
        edit.apply();
    }

    private boolean getPrefBoolean(String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }

    private int getPrefInt(String key, int def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
    }

    private long getPrefLong(String key, long def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, def);
    }

    /**
     * Numeric settings kept as strings are parsed here; the default is formatted as a string for
     * the lookup, and an unparsable stored value is logged and replaced by the default.
     */
    private long getPrefStringAsLong(String key, long def) {
        String aLong = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "" + def);
        try {
            return Long.parseLong(aLong);
        } catch (NumberFormatException e) {
            Logger.logSevere("Cannot convert property " + key + " to number, value: "+ aLong);
        }
        return def;
    }

    private int getPrefStringAsInt(String key, int def) {
        String anInt = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "" + def);
        try {
            return Integer.parseInt(anInt);
        } catch (NumberFormatException e) {
            Logger.logSevere("Cannot convert property " + key + " to number, value: "+ anInt);
        }
        return def;
    }

    /**
     * Same string-backed parsing as getPrefStringAsLong, for floats.
     */
    private float getPrefFloat(String key, float def) {
        String aFloat = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "" + def);
        try {
            return Float.parseFloat(aFloat);
        } catch (NumberFormatException e) {
            Logger.logSevere("Cannot convert property " + key + " to number, value: "+ aFloat);
        }
        return def;
    }

    private double getPrefDouble(String key, double def) {
        String aDouble = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "" + def);
        try {
            return Double.parseDouble(aDouble);
        } catch (NumberFormatException e) {
            Logger.logSevere("Cannot convert property " + key + " to number, value: "+ aDouble);
        }
        return def;
    }

    private String getPrefString(String key, String def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
    }

    /**
     * Package names are stored joined by ";". With nothing stored, the result holds a single empty
     * string, because splitting "" yields one empty element.
     */
    public Set<String> getAppList(String whitelist ) {
        Set<String> apps = new HashSet<String>();
        String appList = getPrefString(whitelist, "");
        String[] split = appList.split("\\;");
        Collections.addAll(apps, split);
        return apps;
    }

    /**
     * Adds fixed system and helper packages to the caller's set and returns that same set, not a
     * copy.
     */
    public Set<String> getAppListWithExceptions(Set<String> enabledPackages) {
        enabledPackages.add("com.fenvalix.ddc");
        enabledPackages.add("com.android.intentresolver");
        enabledPackages.add("com.android.incallui");
        enabledPackages.add("com.samsung.android.incallui");
        enabledPackages.add("com.samsung.android.app.cocktailbarservice");
        enabledPackages.add("com.google.android.ext.services");
        enabledPackages.add("com.fenvalix.sleep.captchapack");
        enabledPackages.add("com.google.android.apps.walletnfcrel");
        enabledPackages.add("com.samsung.android.biometrics.app.setting");
        enabledPackages.add("com.samsung.accessibility");
        enabledPackages.add("com.samsung.android.samsungpass");
        enabledPackages.add("com.samsung.android.spay");
        enabledPackages.add("android");

        // Launcher and system UI packages, plus the resolved home app, are exempt only when the
        // system launcher is allowed.
        if (isAllowSystemLauncher()) {
            enabledPackages.add("com.android.ddc.LAUNCHER");

            enabledPackages.add("com.android.systemui");
            enabledPackages.add("com.google.android.apps.nexuslauncher");

            String nameOfHomeApp = nameOfHomeApp();
            if (nameOfHomeApp != null) {
                enabledPackages.add(nameOfHomeApp);
            }
        }

        enabledPackages.add("com.google.android.documentsui");

        // The wallet package is added unconditionally above, so this condition holds and the
        // services package is always added.
        if (enabledPackages.contains("com.google.android.apps.walletnfcrel")) enabledPackages.add("com.google.android.gms");

        return enabledPackages;
    }

    /**
     * Resolves the default handler for the home intent. Any exception, including a null result
     * from resolveActivity, yields null.
     */
    public String nameOfHomeApp() {
        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_HOME);

            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
            Logger.logInfo("DDC: Resolved home app " + resolveInfo.activityInfo.packageName);
            return resolveInfo.activityInfo.packageName;
        } catch (Exception e) {
            return null;
        }
    }

    public void saveAppList(Set<String> enabledPackages) {
        saveAppList(enabledPackages, getCurrentWhitelist());
    }

    /**
     * Joins the packages with ";" and drops the trailing one; commit writes synchronously, so a
     * following getAppList sees the new list.
     */
    public void saveAppList(Set<String> enabledPackages, String key) {
        StringBuilder builder = new StringBuilder();
        for (String packageName: enabledPackages) {
            builder.append(packageName);
            builder.append(";");
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(key, builder.toString());
        edit.commit();
    }


    /**
     * Kept in memory only: it is never persisted, and each Settings instance starts with an empty
     * set.
     */
    private Set<String> tipsDone = new HashSet<String>();

    public void setTipDone( String tip ) {
        tipsDone.add(tip);
    }

    public void resetTipsDone() {
        tipsDone.clear();
    }

    public boolean isTipDone(String tip) {
        return tipsDone.contains(tip);
    }

    /**
     * Keeps the tips not yet marked done and shuffles them, so the order differs between calls.
     */
    public List<String> getTipsNotDone(String[] tips) {
        List<String> result = new ArrayList<String>();
        for (String tip : tips) {
            if (!tipsDone.contains(tip)) {
                result.add(tip);
            }
        }
        Collections.shuffle(result);
        return result;
    }

    /**
     * Returns a constant; no preference is read.
     */
    public boolean isPhilipsOffer() {
        return false;
    }

    /**
     * Returns a constant, so KEY_SKIP_TOUR is never consulted here.
     */
    public boolean isSkipTour() {return true;}
}
