/*
 * Checks settings backup end to end. It reads the backup agent named in the manifest, creates it,
 * and checks that its helper covers exactly the default shared-preferences file. It then starts an
 * easy challenge by broadcast, runs the started ChallengeService, and finishes it. The
 * BackupManager shadow must count no data change before the finish and exactly one after it.
 */
package com.fenvalix.ddc.backup;

import android.app.Application;
import android.app.backup.BackupAgent;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fenvalix.common.error.ErrorReporter;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.service.ChallengeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings backup: the agent the manifest names, and the finished challenge that tells the backup manager.
 * (The framework's file helper is native: under Robolectric it writes nothing, so the bytes are not checked.)
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceBackupHelperTest {

    private Application app;

    @Before
    public void setUp() {
        TestApp.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theManifestsAgentBacksUpTheSettingsFileAndAFinishedChallengeTellsTheBackupManager() throws Exception {
        // The agent is the first component of its process.
        TestApp.blankProcess();
        // The agent class is looked up by the name the manifest declares, so renaming the agent
        // without updating the manifest fails here.
        String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName;
        assertNotNull(Robolectric.setupBackupAgent(Class.forName(name).asSubclass(BackupAgent.class)));
        // Creating the agent alone must be enough to bring up the error reporter, since no
        // activity or application code has run in this blank process.
        assertNotNull(ErrorReporter.getInstance());
        // The helper must list exactly one file, the default preferences name, so settings kept in
        // any other preferences file are not backed up.
        assertArrayEquals(new String[]{PreferenceManager.getDefaultSharedPreferencesName(app)}, PreferenceBackupHelper.PREFERENCES);

        // The broadcast goes through the app's own receiver, which starts the service; the service
        // is then built from that started intent.
        app.sendBroadcast(new Intent("com.fenvalix.ddc.START_DETOX_EASY").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        ChallengeService service = Robolectric.buildService(ChallengeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        BackupManager backupManager = new BackupManager(app);
        // Starting a challenge must not request a backup; only the finish below may.
        assertEquals(0, shadowOf(backupManager).getDataChangedCount());
        // The finish is a second start command carrying EXTRA_FINISH on the already created
        // service, with start id 2.
        service.onStartCommand(new Intent(app, ChallengeService.class).putExtra(ChallengeService.EXTRA_FINISH, true), 0, 2);
        ShadowLooper.idleMainLooper();
        // Exactly one change is counted, so a finish must not notify the backup manager twice.
        assertEquals(1, shadowOf(backupManager).getDataChangedCount());
    }
}
