/*
 * Wraps one package's foreground usage time and last-use time. The app name is resolved once at
 * construction, while the icon and the duration text are fetched from StatsUtil on each access.
 * The companion reads aggregated stats from UsageStatsManager and combines usages per package,
 * either by summing them with merge or by taking maxima with max and maxMerge. Equality and
 * hashing use only packageName.
 */
package com.fenvalix.ddc.model

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.graphics.drawable.Drawable
import com.fenvalix.ddc.util.StatsUtil
import java.util.Calendar
import java.util.Date

class AppUsage (private val context: Context, val packageName: String, val usage: Long, val lastUsed: Long) {

    var limitInMinutes: Long = 0

    val appName: String
    val appIcon: Drawable
        get() = StatsUtil.getAppIcon(context, packageName)
    val humanReadableUsage: String
        get() = StatsUtil.getDuration(usage)

    constructor(context: Context, usageStats: UsageStats) : this(context, usageStats.packageName, usageStats.totalTimeInForeground, usageStats.lastTimeStamp)

    init {
        appName = StatsUtil.getAppName(context, packageName)
    }

    /**
     * Sums the usage and keeps the later lastUsed in a new object. limitInMinutes is not copied,
     * so the result holds 0.
     */
    fun merge(appUsage: AppUsage): AppUsage {
        return AppUsage(context, packageName, usage + appUsage.usage, Math.max(this.lastUsed, appUsage.lastUsed))
    }

    override fun toString(): String {
        return "AppUsage " + packageName + " " + usage +  " " + Date(lastUsed)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppUsage) return false

        if (packageName != other.packageName) return false

        return true
    }

    override fun hashCode(): Int {
        return packageName.hashCode()
    }

    companion object {
        /**
         * Takes the larger of each field rather than summing them: usages of 10 and 30 give 30.
         */
        fun max(context: Context, usage1: AppUsage?, usage2: AppUsage?): AppUsage? {
            return if (usage1 == null) usage2 else if (usage2 == null) usage1 else AppUsage(context, usage1.packageName, Math.max(usage1.usage, usage2.usage), Math.max(usage1.lastUsed, usage2.lastUsed))
        }

        @JvmStatic
        fun maxMerge(context: Context, list1: List<AppUsage>, list2: List<AppUsage>): List<AppUsage> {
            val map = mutableMapOf<String, AppUsage>()
            list1.forEach {
                map[it.packageName] = it
            }
            list2.forEach { usage2 ->
                max(context, usage2, map[usage2.packageName])?.let { map[usage2.packageName] = it }
            }

            return map.values.toList()
        }

        @JvmStatic
        fun getAppUsages(context: Context, fromCal: Calendar): List<AppUsage> {

            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

            val statsMap = usageStatsManager.queryAndAggregateUsageStats(fromCal.timeInMillis, System.currentTimeMillis())

            // Packages whose map value is null are skipped.
            return statsMap.keys.mapNotNull { res -> statsMap[res]?.let { AppUsage(context, it) } }

        }
    }
}
