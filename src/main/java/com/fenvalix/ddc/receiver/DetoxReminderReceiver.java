/*
 * Posts a reminder notification whose expanded text is a random entry from the reminder string
 * array; tapping it opens MainActivity. It then asks ChallengeService to schedule the next
 * reminder, so each delivery sets up the next one. Nothing happens when the intent or context is
 * null.
 */
package com.fenvalix.ddc.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.common.util.RandUtil;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.activity.MainActivity;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.service.ChallengeService;
import com.fenvalix.ddc.util.PendingIntentBuilder;

public class DetoxReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        if (intent != null && context != null) {
            AppContext.initAll(context);
            Intent notifyIntent = new Intent(context, MainActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 2323 with FLAG_UPDATE_CURRENT means every delivery reuses the same
            // PendingIntent and updates it.
            final PendingIntent pendingIntent = new PendingIntentBuilder(context,2323, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                    .getActivity();

            // RandUtil.range gets 0 and the last index as its bounds; for an array of five entries
            // that is range(0, 4).
            String[] reminderArr = context.getResources().getStringArray(R.array.reminder);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "reminder")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.app_name_long))
                    .setContentText(context.getString(R.string.time_to_detox))
                    .setColor(context.getResources().getColor(R.color.tint))
                    .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MAX)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(reminderArr[RandUtil.range(0,reminderArr.length -1)]))
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(context);
            try {
                // Using the same id, 2323, makes each reminder replace the one shown before.
                notifyMgr.notify(2323, builder.build());
            } catch (SecurityException e) {
                // A SecurityException from notify is logged rather than thrown, so the next
                // reminder is still scheduled.
                Logger.logSevere("Notification: failed ", e);
            }


            ChallengeService.scheduleReminder(context);
        }
    }




}
