/*
 * Turns a launch into a broadcast of the incoming Intent's action, kept within this package, then
 * finishes without showing anything. Without overlay permission it opens the permission screen
 * instead of broadcasting.
 */
package com.fenvalix.ddc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.service.ChallengeService;

public class ShortcutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Settings.canDrawOverlays(this)) {
			Logger.logInfo("Shortcut: No permission");
			startActivity(ChallengeService.getDrawOverlayPermissionIntent(this, true));
		} else if (getIntent() != null && getIntent().getAction() != null) {
			Logger.logInfo("Shortcut: start detox");
			Intent broadcastIntent = new Intent(getIntent().getAction());
			// Restricting the broadcast to this package means only this app's receivers get it.
			broadcastIntent.setPackage(getPackageName());
			sendBroadcast(broadcastIntent);
		}
		finish();
	}
}
