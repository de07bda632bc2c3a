/*
 * Relaunches the Intent in the "intent" extra, then finishes in every case. In multi-window mode
 * it only shows a toast; otherwise URI-grant flags are stripped and the Intent is started unless
 * it resolves to an unexported activity of this package.
 */
package com.fenvalix.ddc.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;

public class LauncherActivity extends Activity {

	private final static String EXTRA_INTENT = "intent";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isInMultiWindowMode()) {
			Logger.logInfo("LancherActivity: isMultiWindow");
			Toast.makeText(this, R.string.whitelist_multi_window, Toast.LENGTH_LONG).show();
		} else {
			try {
				Intent intent = (Intent) getIntent().getParcelableExtra(EXTRA_INTENT);
				// With the grant flags cleared, the relaunched Intent cannot pass this app's URI
				// permissions to its target.
				intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
						| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
				ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
				// A null resolve result falls through to startActivity, and its failure is caught
				// and logged.
				if (resolveInfo != null && resolveInfo.activityInfo != null
						&& getPackageName().equals(resolveInfo.activityInfo.packageName)
						&& !resolveInfo.activityInfo.exported) {
					Logger.logInfo("LancherActivity: not exported " + resolveInfo.activityInfo.name);
				} else {
					startActivity(intent);
				}
			} catch (Exception e) {
				Logger.logSevere(e);
			}
		}
		finish();
	}
}
