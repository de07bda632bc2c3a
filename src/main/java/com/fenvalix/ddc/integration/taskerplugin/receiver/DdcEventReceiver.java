/*
 * For each broadcast it gets, asks the plug-in host to query again the condition set up in
 * EditEventActivity. The action of the incoming intent rides along in the pass-through data under
 * "ddc_action", next to a pass-through message ID.
 */
package com.fenvalix.ddc.integration.taskerplugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.integration.taskerplugin.TaskerPlugin;
import com.fenvalix.ddc.integration.taskerplugin.ui.EditEventActivity;

public class DdcEventReceiver extends BroadcastReceiver {

	/**
	 * One static instance is shared by every call to onReceive. Each call adds its message ID and
	 * extras to this same object, so values written by earlier calls stay on it.
	 */
	protected static final Intent INTENT_REQUEST_REQUERY = new Intent(
			"com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra(
			"com.twofortyfouram.locale.intent.extra.ACTIVITY",
			EditEventActivity.class.getName());

	@Override
	public void onReceive(final Context context, final Intent intent) {
		AppContext.initAll(context);
		if (intent == null || context == null) {
			return;
		}
		Logger.logInfo("Tasker: event receiver " + intent.getAction());
		final Intent requestQuery = INTENT_REQUEST_REQUERY;
		TaskerPlugin.Event.addPassThroughMessageID(requestQuery);
		final Bundle passThroughData = TaskerPlugin.Event
				.retrievePassThroughData(requestQuery);
		// Puts the action of the event that fired into the pass-through bundle before it is sent.
		passThroughData.putString("ddc_action", intent.getAction());
		context.sendBroadcast(requestQuery);

	}

}
