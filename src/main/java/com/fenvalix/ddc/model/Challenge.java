/*
 * Models one timed challenge by its start and end times in milliseconds, its type, its result, a
 * count of emergency uses and a whitelist name. The score is derived from the elapsed time, and
 * only for result S. toString and parseFromString turn a challenge into a delimited string and
 * back. Static helpers turn a duration in minutes into localized text, and the share methods pick
 * a text and an image by result and type.
 */
package com.fenvalix.ddc.model;

import android.content.Context;
import android.net.Uri;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.provider.ShareDataUtil;
import com.fenvalix.ddc.util.ResourceUtil;

import java.io.IOException;
import java.text.DecimalFormat;

public class Challenge {


    public enum ChallengeType {
        /**
         * Each type carries a default duration in milliseconds and a score: E is 2 hours, M 8, H
         * 24, G 48 and C zero.
         */
        C(0L, 0.0f), E(7200000L, 2.0f), M(28800000L, 8.0f), H(86400000L, 24.0f), G(172800000L, 48.0f);

        ChallengeType(long time, float score) {
            this.time = time;
            this.score = score;
        }

        private long time;
        private float score;

        /**
         * Prefers the duration from settings; any exception while reading it falls back to the
         * built-in default.
         */
        public long getTime() {
            try {
                return AppContext.settings().getChallengeDuration(this);
            } catch (Exception e) {
                // fall back to the default duration
                return time;
            }
        }

        public long getDefaultTime() {
            return time;
        }

        public float getScore() {
            return score;
        }

        /**
         * Times up to E's duration map to E. Longer times pick the type with the largest duration
         * not above the given time, and later constants win ties. With the defaults, 10 hours
         * gives M and 30 hours gives H. C is never returned, and null comes back in its place.
         */
        public static ChallengeType forTime(long timeInMilis) {
            ChallengeType result = C;
            if (timeInMilis > E.getTime()) {
                for (ChallengeType type : values()) {
                    if (timeInMilis >= type.getTime() && type.getTime() >= result.getTime()) {
                        result = type;
                    }
                }
            } else {
                result = E;
            }
            return result != C ? result : null;
        }
    }

    public enum ChallengeResult {
        S, F, IP
    }

    public static final int MIN_HOURS = 2;


    public Challenge(long startTime, long endTime, ChallengeType challengeType, ChallengeResult challengeResult, int emergencyUse) {
        // Uses "settings_app_list" as the whitelist.
        this(startTime, endTime, challengeType, challengeResult, emergencyUse, "settings_app_list");
    }

    public Challenge(long startTime, long endTime, ChallengeType challengeType, ChallengeResult challengeResult, int emergencyUse, String whitelist) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.challengeType = challengeType;
        this.challengeResult = challengeResult;
        this.emergencyUse = emergencyUse;
        this.whitelist = whitelist;
    }

    public String getWhitelist() {
        return whitelist;
    }

    public void setWhitelist(String whitelist) {
        this.whitelist = whitelist;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public ChallengeType getChallengeType() {
        return challengeType;
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public ChallengeResult getChallengeResult() {
        return challengeResult;
    }

    public int getEmergencyUse() {
        return emergencyUse;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setChallengeResult(ChallengeResult challengeResult) {
        this.challengeResult = challengeResult;
    }

    public void setEmergencyUse(int emergencyUse) {
        this.emergencyUse = emergencyUse;
    }

    /**
     * Any result other than S scores zero, and the score is clamped at zero. For example, 3 hours
     * with 2 uses gives (10800000 − 600000) / 3600000 ≈ 2.83.
     */
    public float getScore() {
        if (getChallengeResult() != ChallengeResult.S) return 0f;

        // hours spent, minus five minutes for each emergency use
        return Math.max(0f, ((endTime - startTime) - emergencyUse * 300000) / 3600000f);
    }

    public void setChallengeType(ChallengeType challengeType) {
        this.challengeType = challengeType;
    }

    @Override
    public String toString() {
        // Joins the fields with "@~@~@" in the order that the six-part branch of parseFromString
        // reads them.
        StringBuilder sb = new StringBuilder();
        sb.append(startTime);
        sb.append("@~@~@");
        sb.append(endTime);
        sb.append("@~@~@");
        sb.append(challengeType);
        sb.append("@~@~@");
        sb.append(challengeResult);
        sb.append("@~@~@");
        sb.append(emergencyUse);
        sb.append("@~@~@");
        sb.append(whitelist);
        return sb.toString();
    }


    public long getChallengeRemainingTime() {
        long remaining = endTime - System.currentTimeMillis();
        // Returns zero when endTime is not positive or has already passed.
        if (endTime > 0 && remaining > 0) {
            return remaining;
        } else {
            return 0;
        }
    }

    public long getChallengeTimeInProgress() {
        return System.currentTimeMillis() - startTime;
    }


    /**
     * Accepts two layouts. Five dash-separated fields have no whitelist, so it gets the
     * constructor default. Six "@~@~@" fields match toString. Any other part count returns null,
     * and malformed numbers or enum names throw.
     */
    public static Challenge parseFromString(String s) {
        if (s == null) return null;

        String[] parts = s.split("-");
        if (parts.length == 5) {
            return new Challenge(Long.parseLong(parts[0]), Long.parseLong(parts[1]),
                    ChallengeType.valueOf(parts[2]),
                    ChallengeResult.valueOf(parts[3]), Integer.parseInt(parts[4]));
        }


        // Tried when the dash split does not give exactly five parts.
        parts = s.split("@~@~@");
        if (parts.length == 6) {
            Challenge challenge = new Challenge(Long.parseLong(parts[0]), Long.parseLong(parts[1]),
                    ChallengeType.valueOf(parts[2]),
                    ChallengeResult.valueOf(parts[3]), Integer.parseInt(parts[4]));
            challenge.setWhitelist(parts[5]);
            return challenge;
        }

        return null;
    }

    private static DecimalFormat formatDecimal1 = new DecimalFormat("0.0");

    /**
     * Zero gives "0". Values below 1 keep one decimal, so 0.83 becomes "0.8". Other values round
     * to a whole number, so 2.6 becomes "3".
     */
    public static String getScoreStr(float score) {
        if (score == 0) return "0";

        String scoreStr;
        if (score < 1)
            scoreStr = formatDecimal1.format(score);
        else scoreStr = Math.round(score) + "";

        return scoreStr;
    }

    /**
     * Times are milliseconds on the System.currentTimeMillis clock.
     */
    private long startTime;
    private long endTime;
    private ChallengeType challengeType;
    private ChallengeResult challengeResult;
    private int emergencyUse;
    private String whitelist;

    public boolean isSuccess() {
        return challengeResult == ChallengeResult.S;
    }

    /**
     * Takes minutes. Under 60 it shows minutes only. From 60 to 1439 it shows hours plus any
     * leftover minutes, so 90 gives one hour and 30 minutes. From 1440 to 1499 it shows one day
     * and drops the minutes. Larger values show whole days by integer division, so 3000 gives 2.
     */
    public static String getChallengeTimeString(Context ctx, long requestedEndTimeMin) {
        long hours = requestedEndTimeMin / 60;
        long minutes = requestedEndTimeMin % 60;
        String requestedEndTimeStr;
        if (requestedEndTimeMin < 60) {
            requestedEndTimeStr = ctx.getResources().getString(R.string.challenge_desc_minute, requestedEndTimeMin);
        } else if (hours == 1) {
            if (minutes == 0) {
                requestedEndTimeStr = ctx.getResources().getString(R.string.challenge_desc_one_hour);
            } else {
                requestedEndTimeStr = ctx.getResources().getString(R.string.challenge_desc_one_hour)
                        + " " + ctx.getResources().getString(R.string.challenge_desc_minute, minutes);
            }
        } else if (hours < 24) {
            if (minutes == 0) {
                requestedEndTimeStr = ctx.getResources().getString(R.string.challenge_desc_hour, hours);
            } else {
                requestedEndTimeStr = ctx.getResources().getString(R.string.challenge_desc_hour, hours)
                        + " " + ctx.getResources().getString(R.string.challenge_desc_minute, minutes);
            }
        } else if (hours == 24) {
            requestedEndTimeStr = ctx.getResources().getString(R.string.challenge_desc_day, 1);
        } else {
            requestedEndTimeStr = ctx.getResources().getString(R.string.challenge_desc_days, requestedEndTimeMin / 24 / 60);
        }
        return requestedEndTimeStr;
    }

    /**
     * F uses the fail text; every other result, IP included, uses the win text.
     */
    public String getShareText(Context context) {
        if (getChallengeResult() == Challenge.ChallengeResult.F) {
            return context.getString(R.string.share_fail_text);
        } else {
            return context.getString(R.string.share_win_text);
        }
    }

    /**
     * Picks "fail" or "win_" plus the lowercase type name, such as "win_m" for a successful M, and
     * loads that drawable. It writes the drawable's bytes to a file named with ".png" and returns
     * that file's Uri. An IOException is logged and gives null.
     */
    public Uri getShareUri(Context context) {
        try {
            String name = "win_" + getChallengeType().name().toLowerCase();
            if (getChallengeResult() == Challenge.ChallengeResult.F) {
                name = "fail";
            }
            name = name + ".png";
            ShareDataUtil.saveData(context, name, ShareDataUtil.getBitmapBytes(context, ResourceUtil.getResourceByName(R.drawable.class, name.substring(0, name.indexOf(".")))));
            return ShareDataUtil.getDataUri(context, name);
        } catch (IOException e) {
            Logger.logSevere(e);
        }
        return null;
    }
}
