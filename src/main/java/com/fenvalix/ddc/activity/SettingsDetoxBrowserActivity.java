/*
 * Shows the detox browser preferences in the shared settings screen, setting the title after the
 * superclass onCreate so it replaces any title set there.
 */
package com.fenvalix.ddc.activity;

import android.os.Bundle;

import com.fenvalix.ddc.R;

public class SettingsDetoxBrowserActivity extends SettingsActivity {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.detox_browser);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSettingsResource() {
		return R.xml.settings_detox_browser;
	}
	
}
