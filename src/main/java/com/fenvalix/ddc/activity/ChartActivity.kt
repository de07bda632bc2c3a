/*
 * Shows bar charts of the scores in AppContext.settings().achievements, summed per day, per week
 * or per month of each entry's startTime. onCreate fills three TreeMaps in one pass, keyed by
 * bucket index, and wires three buttons to redraw from them; the day chart is drawn first. Each
 * draw method builds a new BarChart with an axis formatter that turns a bucket index back into a
 * date label, styles it through styleChart and hands it to addChart, which swaps it into the chart
 * container. With no achievements, a random reminder string is shown and the period buttons are
 * hidden.
 */
package com.fenvalix.ddc.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.material.button.MaterialButton
import com.fenvalix.common.util.ColorUtil
import com.fenvalix.common.util.RandUtil
import com.fenvalix.ddc.R
import com.fenvalix.ddc.context.AppContext
import com.fenvalix.ddc.util.EdgeToEdgeUtil
import com.fenvalix.ddc.view.ToolbarUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TreeMap
import kotlin.math.roundToLong

class ChartActivity : AppCompatActivity() {

    /**
     * Shared by the axis formatters below to turn bucket indices into labels; each uses the
     * default locale and time zone.
     */
    val dayFormat = SimpleDateFormat("dd MMM")
    val weekFormat = SimpleDateFormat("w")
    val monthFormat = SimpleDateFormat("MMM yy")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chart)
        // Runs before AppContext.settings() is read below.
        AppContext.initAll(applicationContext)
        ToolbarUtil.apply(this)

        supportActionBar?.setTitle(R.string.chart)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.window.navigationBarColor = ColorUtil.getColor(this, R.color.bg_card)
        EdgeToEdgeUtil.insetsTop(findViewById<View>(R.id.toolbar))
        EdgeToEdgeUtil.insetsBottom(findViewById<View>(R.id.chart))
        EdgeToEdgeUtil.insetsBottom(findViewById<View>(R.id.period))


        // Keys are bucket indices and values are summed scores; TreeMap keeps keys ascending, so
        // bars are added in x order.
        val dayMap = TreeMap<Long, Float>()
        val weekMap = TreeMap<Long, Float>()
        val monthMap = TreeMap<Int, Float>()

        val calendar = Calendar.getInstance()

        val challenges = AppContext.settings().achievements
        for (c in challenges) {
            calendar.timeInMillis = c.startTime
            // Whole days and 7-day blocks since the epoch in UTC, so week blocks start on the
            // weekday the epoch fell on, not on a locale's first weekday.
            val day = c.startTime / DAY_TS
            val week = c.startTime / WEEK_TS
            // months since 1970, with the month of the year counted from 1
            val month = (calendar[Calendar.YEAR] - 1970) * 12 + (calendar[Calendar.MONTH] + 1)
            // Achievements in the same bucket add up, and a new bucket starts from 0.
            dayMap[day] = dayMap.getOrDefault(day, 0f) + c.score
            weekMap[week] = weekMap.getOrDefault(week, 0f) + c.score
            monthMap[month] = monthMap.getOrDefault(month, 0f) + c.score
        }

        // The maps and charts are still built when empty; only the period buttons are hidden and
        // the no-data view is shown.
        if (challenges.isEmpty()) {
            findViewById<View>(R.id.period).visibility = View.INVISIBLE
            findViewById<View>(R.id.no_data).visibility = View.VISIBLE

            val reminders = resources.getStringArray(R.array.reminder)
            // Picks one reminder from the string array through RandUtil.range over 0 to size - 1.
            findViewById<TextView>(R.id.no_data_text).text = reminders[RandUtil.range(0, reminders.size - 1)]

        } else {
            findViewById<View>(R.id.period).visibility = View.VISIBLE
            findViewById<View>(R.id.no_data).visibility = View.INVISIBLE
        }

        findViewById<MaterialButton>(R.id.chart_days).setOnClickListener {
            drawDayChart(dayMap)
        }
        findViewById<MaterialButton>(R.id.chart_weeks).setOnClickListener {
            drawWeekChart(weekMap)
        }
        findViewById<MaterialButton>(R.id.chart_months).setOnClickListener {
            drawMonthChart(monthMap)
        }

        // Setting isChecked does not fire the click listeners, so the day chart is drawn
        // explicitly next.
        findViewById<MaterialButton>(R.id.chart_days).isChecked = true

        drawDayChart(dayMap)

    }

    /**
     * Builds one bar per day that has data, labelled by date, then zooms so about 30 days fill the
     * view and scrolls toward today.
     */
    private fun drawDayChart(dayMap: TreeMap<Long, Float>) {

        val chart = BarChart(this)
        val entries = ArrayList<BarEntry>()

        val today = (Date().time / DAY_TS).toFloat()

        // TreeMap order makes the first entry the earliest day; with no entries firstDay stays
        // Long.MAX_VALUE, so the zoom factor below goes negative and is clamped to 1.
        var firstDay = Long.MAX_VALUE
        for ((day, score) in dayMap.entries) {
            if (day.toFloat() < firstDay) {
                firstDay = day
            }
            entries.add(BarEntry(day.toFloat(), score))
        }

        val set1 = BarDataSet(entries, "")
        set1.colors = intArrayOf(ColorUtil.getColor(this, R.color.tint))
        // Empty bar labels keep the score numbers off the bars.
        set1.valueFormatter = object : ValueFormatter() {
            override fun getBarLabel(barEntry: BarEntry): String {
                return ""
            }
        }

        chart.xAxis.valueFormatter = object : ValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase): String {
                // Multiplies the day index back to the millis of that UTC midnight before
                // formatting it.
                return dayFormat.format(Date(value.roundToLong() * DAY_TS))
            }
        }

        val data = BarData(set1)
        chart.data = data

        // Runs after chart.data is set and before zoom, which scales relative to the data's x
        // range.
        styleChart(chart)

        // The X scale is the span in days divided by 30, with a minimum of 1: if the first entry
        // is 90 days before today and the latest is today, the scale is 3, so a third of the
        // range, about 30 days, shows at once.
        chart.zoom(((today - firstDay) / 30f).coerceAtLeast(1f), 1f, 0f, 0f)
        // Moves the viewport toward today so the newest bars are in view.
        chart.moveViewToX(today)

        addChart(chart)
    }

    /**
     * Works like drawDayChart but with 7-day block indices, so the zoom aims at about 30 weeks in
     * view.
     */
    private fun drawWeekChart(weekMap: TreeMap<Long, Float>) {

        val chart = BarChart(this)
        val entries = ArrayList<BarEntry>()

        var firstWeek = Long.MAX_VALUE
        val thisWeek = (Date().time / WEEK_TS).toFloat()

        for ((week, score) in weekMap.entries) {
            if (week.toFloat() < firstWeek) {
                firstWeek = week
            }
            entries.add(BarEntry(week.toFloat(), score))
        }

        val set1 = BarDataSet(entries, "")
        set1.colors = intArrayOf(ColorUtil.getColor(this, R.color.tint))
        set1.valueFormatter = object : ValueFormatter() {
            override fun getBarLabel(barEntry: BarEntry?): String {
                return ""
            }
        }

        chart.xAxis.valueFormatter = object : ValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                // The pattern w prints the week-of-year number of the block's first instant in
                // local time.
                return weekFormat.format(Date(value.roundToLong() * WEEK_TS))
            }
        }

        val data = BarData(set1)
        chart.data = data

        styleChart(chart)

        chart.zoom(((thisWeek - firstWeek) / 30f).coerceAtLeast(1f), 1f, 0f, 0f)
        chart.moveViewToX(thisWeek)

        addChart(chart)
    }

    /**
     * Draws one bar per month key with no zoom or scroll, so every month is in view at once.
     */
    fun drawMonthChart(monthMap: TreeMap<Int, Float>) {

        val chart = BarChart(this)

        val entries = ArrayList<BarEntry>()

        for ((month, score) in monthMap.entries) {
            entries.add(BarEntry(month.toFloat(), score))
        }

        val set1 = BarDataSet(entries, "")
        set1.colors = intArrayOf(ColorUtil.getColor(this, R.color.tint))

        // One Calendar is reused by every label call; each call sets day, month and year before
        // reading the time.
        val calendar = Calendar.getInstance()
        set1.valueFormatter = object : ValueFormatter() {
            override fun getBarLabel(barEntry: BarEntry?): String {
                return ""
            }
        }
        chart.xAxis.valueFormatter = object : ValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                val month = value.toInt()
                // Reverses the key built in onCreate: key 651 gives year 2024 and month 2, which
                // is March. For December, key 660 gives year 2025 and month -1, which the lenient
                // Calendar rolls back to December 2024.
                val year = 1970 + month / 12
                val mon = month % 12 - 1
                // avoid rolling into the next month on days missing in shorter months
                calendar[Calendar.DAY_OF_MONTH] = 1
                calendar[Calendar.MONTH] = mon
                calendar[Calendar.YEAR] = year
                return monthFormat.format(calendar.timeInMillis)
            }
        }

        val data = BarData(set1)
        chart.data = data

        styleChart(chart)

        addChart(chart)
    }

    /**
     * Makes the chart fill its parent, removes grid lines, axis lines, borders, legend and
     * description, and hides the right axis labels. It also animates the bars upward over 1000 ms
     * and lets the user scale only along x.
     */
    private fun styleChart(chart: BarChart) {
        chart.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        chart.axisLeft.setDrawGridLines(false)
        chart.axisRight.setDrawGridLines(false)
        chart.xAxis.setDrawGridLines(false)

        chart.xAxis.setDrawAxisLine(false)
        chart.axisLeft.setDrawAxisLine(false)
        chart.axisLeft.textColor = ColorUtil.getColor(this, R.color.tertiary)
        chart.xAxis.textColor = ColorUtil.getColor(this, R.color.tertiary)

        chart.axisRight.setDrawAxisLine(false)
        chart.axisRight.setDrawLabels(false)

        chart.description.isEnabled = false
        chart.legend.isEnabled = false

        chart.animateY(1000)
        chart.setDrawGridBackground(false)
        chart.setDrawBorders(false)

        chart.isScaleXEnabled = true
        chart.isScaleYEnabled = false
        chart.setPinchZoom(false)
        chart.isDoubleTapToZoomEnabled = false
    }

    private fun addChart(chart: BarChart) {
        val mainLayout = findViewById<ViewGroup>(R.id.chart)
        // Clearing first keeps exactly one chart in the container when the period buttons are
        // pressed repeatedly.
        mainLayout.removeAllViews()
        mainLayout.addView(chart)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any menu item, including the up arrow, closes the screen.
        finish()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return true
    }

    companion object {
        /**
         * Millisecond lengths stored as Int; a week is 604,800,000, which fits below
         * Int.MAX_VALUE, and dividing or multiplying them with Long values yields Long.
         */
        const val WEEK_TS = 7 * 24 * 60 * 60 * 1000
        const val DAY_TS = 24 * 60 * 60 * 1000

        @JvmStatic
        fun start(context: Context) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an Activity.
            context.startActivity(
                Intent(
                    context.applicationContext,
                    ChartActivity::class.java
                ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
