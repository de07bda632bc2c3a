/*
 * Supplies extra key/value data for crash reports: the app's default shared preferences and the
 * permissions it has not been granted. getAdditionalData fills one insertion-ordered map, first
 * with preferences sorted by key, then with a single permissions entry, so reports list them in
 * that order. No additional log configurations are contributed.
 */
package com.fenvalix.ddc.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.fenvalix.common.error.IAdditionalDataProvider;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.common.util.PermissionCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IAdditionalDataProvider to add more info on top of default reports.
 */
public class CustomCrashInfoProvider implements IAdditionalDataProvider {

    private final Context context;

    public CustomCrashInfoProvider(Context context) {
        this.context = context;
    }

    /**
     * Skips keys starting with settings_mentor_; sorting first makes the report order stable
     * across runs.
     */
    private void serializeImportantSettings(Map<String, String> data) {
        Map<String, ?> settings = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        List<String> keys = new ArrayList<>(settings.keySet());
        Collections.sort(keys);

        for (String key : keys) {
            if (!key.startsWith("settings_mentor_")) {
                // String.valueOf turns each stored value, whatever its type, into text, and a null
                // value becomes the text null.
                String value = String.valueOf(settings.get(key));
                data.put(key, value);
            }
        }
    }

    @Override
    public Map<String, String> getAdditionalData() {
        // LinkedHashMap keeps insertion order, so the later permission entry would replace a
        // preference that has the key Permission missing.
        Map<String, String> data = new LinkedHashMap<>();
        serializeImportantSettings(data);
        serializePermissions(data);

        return data;
    }

    @Override
    public Set<Logger.LogConfig> getAdditionalLogs() {
        // A new empty set each call, so callers get no extra logs.
        return new HashSet<>();
    }

    private void serializePermissions(Map<String, String> data) {
        try {
            StringBuilder builder = new StringBuilder();
            // Only these five permissions are checked.
            String[] permissions = new String[]{
                    "android.permission.ACCESS_NOTIFICATION_POLICY",
                    "android.permission.SYSTEM_ALERT_WINDOW",
                    "android.permission.RECEIVE_BOOT_COMPLETED",
                    "android.permission.ACCESS_NETWORK_STATE",
                    "android.permission.INTERNET"
            };

            for (String permission : permissions) {
                if (!PermissionCompat.isPermissionGranted(context, permission)) {
                    // Keeps the part after the last dot, so android.permission.INTERNET becomes
                    // INTERNET, followed by a space separator.
                    String shortPermission = permission.substring(permission.lastIndexOf(".") + 1);
                    builder.append(shortPermission).append(" ");
                }
            }

            // Written even when every permission is granted, in which case the value is empty;
            // otherwise it keeps a trailing space.
            data.put("Permission missing", builder.toString());
        } catch (Exception e) {
        }
    }


}
