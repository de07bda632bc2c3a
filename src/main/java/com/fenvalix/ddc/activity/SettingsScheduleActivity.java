/*
 * Points the shared SettingsActivity screen at the schedule preferences resource.
 */
package com.fenvalix.ddc.activity;

import com.fenvalix.ddc.R;

public class SettingsScheduleActivity extends SettingsActivity {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSettingsResource() {
		return R.xml.settings_schedule;
	}
	
}
