/*
 * Shows how long apps were used over a chosen period as a pie chart of their shares. onCreateView
 * wires four period buttons to refreshAsync with 0, 1, 7 or 30 days and loads 7 days first.
 * refreshAsync runs refresh on a background AsyncTask, which asks UsageStatsManager for
 * per-package totals since local midnight that many days back and sorts them largest first. Back
 * on the main thread, onPostExecute swaps a newly built PieChart into chartHolder, keeping at most
 * eight slices. The chart's centre shows the overall total until a slice is selected, then that
 * slice's label.
 */
package com.fenvalix.ddc.fragment

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.button.MaterialButton
import com.fenvalix.common.logging.Logger
import com.fenvalix.common.util.ActivityUtils
import com.fenvalix.common.util.ColorUtil
import com.fenvalix.ddc.R
import com.fenvalix.ddc.model.AppUsage
import com.fenvalix.ddc.util.DateUtil
import java.util.Calendar

class AppUsageFragment : Fragment() {

    private var usages = ArrayList<AppUsage>()
    /**
     * Container the chart is swapped into; it is set in onCreateView and used by onPostExecute
     * after each load.
     */
    private var chartHolder: ViewGroup? = null

    companion object {

        /**
         * Request code passed with the usage-access settings intent.
         */
        private const val REQ_SETTING = 1

        /**
         * Draws the drawable into a new square ARGB bitmap of size by size pixels, stretched over
         * the whole canvas, so with the default size a drawable that is not square is distorted.
         */
        private fun getBitmapFromDrawable(drawable: Drawable, size:Int = drawable.intrinsicWidth): Bitmap {
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bmp
        }
    }

    /**
     * Runs on the AsyncTask's worker thread and returns one AppUsage per package, largest usage
     * first. The window starts at local midnight days days ago and ends now, so days = 0 covers
     * today so far and days = 7 covers the last seven full days plus today.
     */
    fun refresh(context: Context, days: Int): List<AppUsage> {
        Logger.logInfo("Refresh $days")
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -days)
        // The date is moved back before the time fields are cleared, so the start is always a
        // midnight.
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0


        val manager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // Aggregated stats come back as a map keyed by package name, one entry per package.
        val results = manager.queryAndAggregateUsageStats(cal.timeInMillis, System.currentTimeMillis())

        // No stats usually means usage access has not been granted yet
        if (results.isEmpty()) {
            try {
                startActivityForResult(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), REQ_SETTING)
            } catch (e: Exception) {
                Logger.logSevere(e)
            }

            // An empty list leads onPostExecute to build an empty chart with a total of zero.
            return ArrayList()
        }
        usages = ArrayList()

        val usagesList = java.util.ArrayList<AppUsage>()
        for (k in results.keys) {
            val us = results[k]!!
            val appUsage = AppUsage(context, us)


            usagesList.add(appUsage)
        }

        // Negating compareTo reverses the order so the most used app comes first; this order is
        // what lets the eight-slice limit keep the largest apps.
        usagesList.sortWith(Comparator { o1: AppUsage, o2: AppUsage -> o1.usage.compareTo(o2.usage) * -1 })
        return usagesList
    }

    /**
     * Returns null without a context, so no view is built for a detached fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = context ?: return null
        val view = inflater.inflate(R.layout.fragment_app_usage, container, false)
        chartHolder = view.findViewById(R.id.chart)

        val progress = view.findViewById<View>(R.id.progress)

        // Weeks is checked up front because the first load below also uses 7 days.
        view.findViewById<MaterialButton>(R.id.chart_weeks).isChecked = true

        view.findViewById<MaterialButton>(R.id.chart_today).setOnClickListener {
            refreshAsync(context, 0, progress, view)
        }

        view.findViewById<MaterialButton>(R.id.chart_days).setOnClickListener {
            refreshAsync(context, 1, progress, view)
        }

        view.findViewById<MaterialButton>(R.id.chart_weeks).setOnClickListener {
            refreshAsync(context, 7, progress, view)
        }

        view.findViewById<MaterialButton>(R.id.chart_months).setOnClickListener {
            refreshAsync(context, 30, progress, view)
        }

        refreshAsync(context, 7, progress, view)


        return view
    }

    /**
     * Loads usages off the main thread and rebuilds the chart when the result arrives; the
     * progress view is hidden at that point.
     */
    private fun refreshAsync(context: Context, days: Int, progress: View, view: View) {
        Logger.logInfo("refrshAsync $days")

        val color1: Int = Color.parseColor("#FE6DA8")
        val color2: Int = Color.parseColor("#56B7F1")
        val color3: Int = Color.parseColor("#CDA67F")
        val color4: Int = Color.parseColor("#FED70E")

        object : AsyncTask<Void?, Void?, List<AppUsage>>() {

            override fun doInBackground(vararg params: Void?): List<AppUsage> {
                return refresh(context, days)
            }

            override fun onPostExecute(usages: List<AppUsage>) {
                super.onPostExecute(usages)
                Logger.logInfo("refresh async done")
                // Clearing the holder first keeps only the chart built from this result on screen.
                chartHolder?.removeAllViews()
                // The total of this result, summed here as a later refresh may run meanwhile.
                val total = usages.sumOf { it.usage }

                val entries = ArrayList<PieEntry?>()

                val set = PieDataSet(entries, "")
                // Slices take these five colours in turn, starting again after the fifth.
                set.setColors(ColorUtil.getColor(context, R.color.t1), ColorUtil.getColor(context, R.color.t2), ColorUtil.getColor(context, R.color.t3), ColorUtil.getColor(context, R.color.t4),ColorUtil.getColor(context, R.color.t0))

                val chart = PieChart(context)
                chart.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
                chart.description.isEnabled = false
                var c = 0
                for (usage in usages) {
                    // Share rounded to a whole percent: 150 out of a total of 1000 gives 15, while
                    // an app under 0.5 % rounds to 0 and is dropped. With a zero total the
                    // division gives NaN, which rounds to 0, so no slice is added.
                    val percentage = Math.round((usage.usage.toFloat() / total) * 100.0f)
                    // Show at most 8 apps with a share of at least 1 %
                    if (percentage >= 1 && c < 8) {
                        c++

                        Logger.logInfo("App: ${usage.packageName} ${DateUtil.formatMinutesPositive(usage.usage.toInt())} $percentage% ${usage.appIcon}")

                        var drawable: Drawable? = null

                        // The generic apps icon is loaded first so that, if scaling the app icon
                        // throws, the slice still gets that placeholder; if the placeholder itself
                        // fails, the slice has no icon.
                        try {
                            drawable = ContextCompat.getDrawable(context, R.drawable.ic_apps)
                            // The app icon is redrawn as a square bitmap 96 dp wide.
                            drawable = BitmapDrawable(getBitmapFromDrawable(usage.appIcon, ActivityUtils.getDip(context, 96)))
                        } catch (e: Exception) {
                        }

                        // The label holds share, app name and time on three lines; it is never
                        // drawn on the slice but shown in the chart centre when the slice is
                        // selected.
                        entries.add(PieEntry(percentage.toFloat(), "$percentage%\n${usage.appName}\n${DateUtil.formatMinutesPositive(usage.usage.toInt() / (60 * 1000))}", drawable))
                    }
                }
                progress.visibility = View.GONE

                val data = PieData(set)
                data.setValueTextColor(ColorUtil.getColor(context, R.color.tertiary))

                chart.data = data
                chart.setDrawCenterText(true)
                chart.setCenterTextColor(ColorUtil.getColor(context, R.color.secondary))
                chart.setCenterTextSize(18f)
                chart.setHoleColor(ColorUtil.getColor(context, R.color.bg_card))
                // Entry labels and the legend are off, so the centre text is the only place a
                // slice's name appears.
                chart.setDrawEntryLabels(false)
                chart.setDrawMarkers(false)


                chart.legend.isEnabled = false
                chart.legend.textColor = ColorUtil.getColor(context, R.color.tertiary)

                chartHolder?.addView(chart)

                // getString needs the fragment to be attached; if it is not when the task
                // finishes, the exception is logged and the centre stays blank. The total is
                // divided by 60 000 before formatting, so 5 400 000 becomes 90.
                try {
                    chart.centerText = getString(R.string.all_apps) + "\n" + DateUtil.formatMinutesPositive(total.toInt() / (60 * 1000))
                } catch (e: Exception) {
                    Logger.logSevere(e)
                }

                // Selecting a slice puts its label in the centre; clearing the selection restores
                // the overall total taken from this result.
                chart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
                    override fun onNothingSelected() {
                        chart.centerText = getString(R.string.all_apps) + "\n" + DateUtil.formatMinutesPositive(total.toInt() / (60 * 1000))
                    }

                    override fun onValueSelected(e: Entry?, h: Highlight?) {
                        Logger.logInfo("Chart: value selected")
                        chart.centerText = (e as PieEntry).label
                    }

                })

            }
        }.execute()

    }


    /**
     * Adds nothing beyond the superclass's behaviour.
     */
    override fun onDetach() {
        super.onDetach()
    }
}
