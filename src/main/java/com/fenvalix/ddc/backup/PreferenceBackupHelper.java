package com.fenvalix.ddc.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.fenvalix.ddc.context.AppContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.fenvalix.common.logging.Logger.logInfo;

/**
 * Backs up and restores one shared preferences file under a single backup key.
 */
public class PreferenceBackupHelper  extends BackupAgentHelper {

    // A preference backup agent has a unique string key for the block of backed-up data.
    static final String PREFERENCES_BACKUP_KEY = "ddc-prefs-backup";
    /**
     * Package name plus "_preferences" is the platform's file name for the default shared
     * preferences.
     */
    static final String[] PREFERENCES = { "com.fenvalix.ddc_preferences" };

    // Allocate a helper to handle the backup
    @Override
    public void onCreate() {
        // The backup agent can run without the app having initialised AppContext, so it sets the
        // app up, as its first component would, before anything reads settings.
        if (!AppContext.getInstance().isInitialized()) {
            AppContext.initAll(getApplicationContext());
        }

        // Preferences to be backed up
        List<String> names = new ArrayList<>();
        names.add(PREFERENCES[0]);

        // Create helper with the list of names
        SharedPreferencesBackupHelper helper =
                new SharedPreferencesBackupHelper(this, names.toArray(new String[0]));

        // Register the helper under the backup key
        addHelper(PREFERENCES_BACKUP_KEY, helper);
    }


    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        logInfo("BACKUP: Going to back-up data.");
        // Logs the call, then leaves the work to the helper registered in onCreate.
        super.onBackup(oldState, data, newState);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        logInfo("BACKUP: Going to restore data.");
        super.onRestore(data, appVersionCode, newState);
    }

    @Override
    public void onQuotaExceeded(long backupDataBytes, long quotaBytes) {
        logInfo("BACKUP: Quota exceeded " + backupDataBytes + " " + quotaBytes);
        super.onQuotaExceeded(backupDataBytes, quotaBytes);
    }

}
