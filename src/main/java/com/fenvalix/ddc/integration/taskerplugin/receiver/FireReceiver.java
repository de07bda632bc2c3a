/*
 * Handles fire-setting broadcasts from the plug-in host. It drops any other action, scrubs the
 * intent and the nested bundle, and checks the bundle with PluginBundleManager. It then looks up
 * the stored action string and runs the matching DdcAction, which sends the broadcast only within
 * this app's package.
 */
package com.fenvalix.ddc.integration.taskerplugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.integration.taskerplugin.DdcAction;
import com.fenvalix.ddc.integration.taskerplugin.bundle.BundleScrubber;
import com.fenvalix.ddc.integration.taskerplugin.bundle.PluginBundleManager;

import java.util.Locale;

/**
 * This receiver receives fire-setting broadcasts from the plug-in host and
 * executes the configured DDC action.
 */
public final class FireReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Logger.logInfo("Tasker: fire receiver " + intent.getAction());
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING"
				.equals(intent.getAction())) {
			Log.e("DDC", String.format(Locale.US, //$NON-NLS-1$
					"Received unexpected Intent action %s", intent.getAction()));return; //$NON-NLS-1$
		}

		// Both the intent and the nested bundle are scrubbed before any extra is read from them.
		BundleScrubber.scrub(intent);

		final Bundle bundle = intent
				.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.scrub(bundle);

		// isBundleValid returns false for a null bundle, a bundle missing the event or version
		// key, a bundle with keys other than those two, or a version that is not an int. In any of
		// these cases nothing happens.
		if (PluginBundleManager.isBundleValid(bundle)) {
			// Only DdcAction constants are searched, so a bundle that holds a DdcEvent action
			// string ends in the toast branch.
			DdcAction action = DdcAction.findByAction(bundle
					.getString(PluginBundleManager.BUNDLE_EXTRA_EVENT));
			if (action != null) {
				action.execute(context);
			} else {
				Toast.makeText(context, "DDC Action not found",
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
