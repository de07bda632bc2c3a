/*
 * Handles the host's QUERY_CONDITION broadcast and ignores any other action. It removes unreadable
 * extras, turns the stored settings bundle into a DdcEvent, and compares that event's action with
 * the outcome passed through from the triggering broadcast. The answer goes back only as the
 * broadcast's result code.
 */
package com.fenvalix.ddc.integration.taskerplugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.integration.taskerplugin.DdcEvent;
import com.fenvalix.ddc.integration.taskerplugin.TaskerPlugin;
import com.fenvalix.ddc.integration.taskerplugin.bundle.BundleScrubber;
import com.fenvalix.ddc.integration.taskerplugin.bundle.PluginBundleManager;

/**
 * Answers the host's condition query that follows DdcEventReceiver's REQUEST_QUERY: the event is
 * satisfied when the detox outcome handed through ("ddc_action") is the event configured in the
 * bundle.
 */
public final class QueryReceiver extends BroadcastReceiver {

    /**
     * These are the three answers this receiver can give through setResultCode.
     */
    private static final int RESULT_CONDITION_SATISFIED = 16;
    private static final int RESULT_CONDITION_UNSATISFIED = 17;
    private static final int RESULT_CONDITION_UNKNOWN = 18;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null || !"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
            return;
        }
        // This runs before any extra is read, so an unreadable extra empties the intent instead of
        // throwing later.
        BundleScrubber.scrub(intent);

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(bundle);

        final DdcEvent event = PluginBundleManager.isBundleValid(bundle)
                ? DdcEvent.findByAction(bundle.getString(PluginBundleManager.BUNDLE_EXTRA_EVENT))
                : null;
        // An invalid bundle, or an action that findByAction cannot match, gives UNKNOWN rather
        // than UNSATISFIED.
        if (event == null) {
            setResultCode(RESULT_CONDITION_UNKNOWN);
            return;
        }

        final Bundle passThrough = TaskerPlugin.Event.retrievePassThroughData(intent);
        // This is null when no pass-through data or no ddc_action value came through.
        final String happened = passThrough == null ? null : passThrough.getString("ddc_action");
        Logger.logInfo("Tasker: query " + event.getAction() + " ? " + happened);
        // equals is called on the configured action, so a null outcome gives UNSATISFIED, as does
        // a configured action X against a passed-through action Y.
        setResultCode(event.getAction().equals(happened)
                ? RESULT_CONDITION_SATISFIED : RESULT_CONDITION_UNSATISFIED);
    }
}
