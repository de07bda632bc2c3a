/*
 * Shows achievement statistics in a home-screen app widget that the launcher can resize. A refresh
 * runs when the first instance is placed, and on receipt of the custom update action or the system
 * update action, but only while at least one instance is placed. Each refresh builds five layouts
 * keyed by size in dp. It computes the achievements on the IO dispatcher, fills every layout with
 * the same texts and click intents, then pushes them in one update. goAsync keeps the broadcast
 * alive until that coroutine ends.
 */
package com.fenvalix.ddc.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.SizeF
import android.util.TypedValue
import android.widget.RemoteViews

import com.fenvalix.common.logging.Logger
import com.fenvalix.ddc.R
import com.fenvalix.ddc.activity.MainActivity
import com.fenvalix.ddc.activity.ShortcutActivity
import com.fenvalix.ddc.context.AppContext
import com.fenvalix.ddc.model.Achievements
import com.fenvalix.ddc.util.PendingIntentBuilder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatWidget : AppWidgetProvider(), CoroutineScope by MainScope() {

    /**
     * Returns 0 when context or its resources are null. It logs and returns 0 on any exception,
     * including the one that widgetClass!! throws for a null class.
     */
    fun widgetsInstalled(context: Context?, widgetClass: Class<*>?): Int {
        if (context == null || context.resources == null) {
            return 0
        }
        return try {
            val thisWidget = ComponentName(context, widgetClass!!)
            val widgetManager = AppWidgetManager.getInstance(context)
            widgetManager.getAppWidgetIds(thisWidget).size
        } catch (e: Exception) {
            Logger.logSevere(e)
            0
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Runs before any refresh because refreshWidget reads AppContext.settings().
        AppContext.initAll(context)

        // With no placed instances, update broadcasts are ignored and nothing is computed.
        if (0 != widgetsInstalled(context, javaClass)) {
            if (intent.action == ACTION_WIDGET_UPDATE || intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
                refreshWidget(context)
            }
        }
    }

    private fun refreshWidget(context: Context) {
        // Keeps the broadcast alive until the update is pushed.
        val pendingResult = goAsync()
        // The coroutine runs on MainScope. invokeOnCompletion finishes the pending broadcast
        // whether the block completes, throws or is cancelled.
        launch {
            val componentName = ComponentName(context.applicationContext, StatWidget::class.java)
            val widgetManager = AppWidgetManager.getInstance(context.applicationContext)

            // Keys are widget sizes in dp. For example, 240x240 maps to the very tall layout and
            // 120x40 to the button-only layout.
            val map = HashMap<SizeF, RemoteViews>()

            val viewsTiny = RemoteViews(context.packageName, R.layout.widget_stats_small)
            val viewsNormal = RemoteViews(context.packageName, R.layout.widget_stats)
            val viewsButton = RemoteViews(context.packageName, R.layout.widget_button)
            val viewsTall = RemoteViews(context.packageName, R.layout.widget_stats_big)
            val viewsVeryTall = RemoteViews(context.packageName, R.layout.widget_stats_very_big)

            map[SizeF(
                200f,
                120f
            )] = viewsTall
            map[SizeF(
                240f,
                240f
            )] = viewsVeryTall
            map[SizeF(
                240f,
                40f
            )] = viewsNormal
            map[SizeF(
                180f,
                40f
            )] = viewsTiny
            map[SizeF(
                120f,
                40f
            )] = viewsButton

            // The size-map constructor only exists from Android 12 (S). Older versions always get
            // the normal layout, whatever the widget's size.
            val baseViews = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                RemoteViews(map)
            } else {
                viewsNormal
            }

            val achievements = Achievements()
            // If getAchievements() returns null, the !! throws and ends the coroutine. The
            // completion handler still finishes the broadcast, but the widget is not updated.
            withContext(Dispatchers.IO) {
                achievements.calculate(AppContext.settings().getAchievements()!!)
            }

            // All five layouts are filled before the single updateAppWidget call, so every size
            // the host may show has current texts and click targets.
            withContext(Dispatchers.Main) {
                updateViews(context, viewsButton, achievements)
                updateViews(context, viewsTiny, achievements)
                updateViews(context, viewsNormal, achievements)
                updateViews(context, viewsTall, achievements)
                updateViews(context, viewsVeryTall, achievements)
                widgetManager.updateAppWidget(componentName, baseViews)
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    /**
     * Is called once per layout with the same stats, so every size shows identical numbers and
     * click behaviour. Each layout receives the same set of view ids.
     */
    fun updateViews(context: Context, views: RemoteViews, stats: Achievements) {
        val resources = context.resources
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 320f,
            resources.displayMetrics
        )
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 80f,
            resources.displayMetrics
        )

        // A tap on the fab view opens ShortcutActivity and a tap on the parent view opens
        // MainActivity, both with the START_DETOX action.
        val intent = Intent(
            context,
            ShortcutActivity::class.java
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.action = "com.fenvalix.ddc.START_DETOX"
        val pendingIntent = PendingIntentBuilder(context, 1023, intent, PendingIntent.FLAG_UPDATE_CURRENT).`activity`

        val intentMain = Intent(
            context,
            MainActivity::class.java
        )
        intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intentMain.action = "com.fenvalix.ddc.START_DETOX"
        val pendingIntentMain = PendingIntentBuilder(context, 1023, intentMain, PendingIntent.FLAG_UPDATE_CURRENT).`activity`

        views.setOnClickPendingIntent(R.id.fab, pendingIntent)
        views.setOnClickPendingIntent(R.id.parent, pendingIntentMain)

        // Numbers are shown through toString with fixed suffixes. For example, a currentStreak of
        // 3 shows "3x" and a successRate of 80 shows "80%".
        views.setTextViewText(R.id.total, stats.days.toString())
        views.setTextViewText(R.id.streak, stats.currentStreak.toString() + "x")
        views.setTextViewText(R.id.streakLong, stats.streakLongest.toString() + "x")
        views.setTextViewText(R.id.success, stats.success.toString() + "%")
        views.setTextViewText(R.id.week_hours, stats.weekly.toString())
        views.setTextViewText(R.id.success, stats.successRate.toString() + "%")
    }

    /**
     * Fills a newly placed first instance right away instead of waiting for the next update
     * broadcast.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        refreshWidget(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }
}
