/*
 * Points the shared SettingsActivity screen at the privacy preferences resource.
 */
package com.fenvalix.ddc.activity;

import com.fenvalix.ddc.R;

public class SettingsPrivacyActivity extends SettingsActivity {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSettingsResource() {
		return R.xml.settings_privacy;
	}
	
}
