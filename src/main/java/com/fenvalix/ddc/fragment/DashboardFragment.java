/*
 * Shows which apps were used most over a chosen number of days as a pie chart. Picking a day count
 * in the spinner starts a background task that asks the system for aggregated usage stats, wraps
 * each package's entry as an AppUsage and sorts them by usage, highest first. Back on the main
 * thread the result is rebuilt into pie slices, and focusing a slice fills the icon and usage text
 * views. When the system returns no stats, it opens the usage-access settings screen and yields an
 * empty list.
 */
package com.fenvalix.ddc.fragment;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.model.AppUsage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.communication.IOnItemFocusChangedListener;
import org.eazegraph.lib.models.PieModel;

public class DashboardFragment extends Fragment {

    private static final int REQ_SETTING = 1;

    private PieChart pieChart;

    private List<AppUsage> usages;

    /**
     * Returns an empty list when the usage service is unavailable or reports nothing; otherwise
     * one AppUsage per package key, sorted.
     */
    public List<AppUsage> refresh(Context context, int days) {
        Logger.logInfo("Refresh " + days);
        Calendar calendar = Calendar.getInstance();
        // Counts back whole days from now, then truncates to midnight, so days=7 on any afternoon
        // spans from midnight seven days ago up to the current moment.
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) return new ArrayList<>();
        // The aggregated query merges all intervals in the range into one UsageStats per package
        // name, so each key is a distinct package.
        Map<String, UsageStats> stats = usageStatsManager.queryAndAggregateUsageStats(calendar.getTimeInMillis(), System.currentTimeMillis());
        // No stats usually means usage access has not been granted yet
        if (stats.isEmpty()) {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS), REQ_SETTING);
            return new ArrayList<>();
        }

        usages = new ArrayList<>();

        List<AppUsage> list = new ArrayList<>();


        for (String key : stats.keySet()) {
            AppUsage usage = new AppUsage(context, stats.get(key));
            list.add(usage);
        }

        // Negating Long.compare reverses the order so the heaviest use comes first; it only yields
        // -1, 0 or 1, so negation cannot overflow.
        Collections.sort(list, new Comparator<AppUsage>() {
            @Override
            public int compare(AppUsage o1, AppUsage o2) {
                return Long.compare(o1.getUsage(),o2.getUsage()) * -1;
            }
        });

        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getContext();

        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        pieChart = (PieChart) view.findViewById(R.id.dashboard_chart);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);

        Spinner spinnerView = (Spinner) view.findViewById(R.id.days);

        // Each entry is parsed with Integer.parseInt as a day count, so it must stay a plain
        // integer string.
        final String[] days = new String[] {
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "10",
                "14",
                "30"
        };

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_big, days);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(adapter);
        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                // Maps the spinner index back to its day count, e.g. position 8 gives "14" and a
                // fourteen-day refresh.
                refreshAsync(context, Integer.parseInt(days[position]), progress, view);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Index 6 is "7", so the listener fires for it and a seven-day refresh loads once the
        // spinner is laid out.
        spinnerView.setSelection(6);

        return view;
    }

    private void refreshAsync(Context context, int days, ProgressBar progressView, View view) {
        Logger.logInfo("refrshAsync " + days);

        // Slice colours are used in turn: j % 4 makes the fifth kept slice take the first colour
        // again.
        final int[] colors = new int[]{
                Color.parseColor("#FE6DA8"),
                Color.parseColor("#56B7F1"),
                Color.parseColor("#CDA67F"),
                Color.parseColor("#FED70E")
        };

        new AsyncTask<Void, Void, List<AppUsage>>() {

            @Override
            protected List<AppUsage> doInBackground(Void... params) {
                // Runs on the AsyncTask worker thread; the returned list is handed to
                // onPostExecute on the main thread.
                return refresh(context, days);
            }

            @Override
            protected void onPostExecute(final List<AppUsage> appUsages) {
                super.onPostExecute(appUsages);
                Logger.logInfo("refresh async done");
                // Clearing first makes each new day count replace the chart instead of adding
                // slices to it.
                pieChart.clearChart();
                // The total of this result, summed here as a later refresh may run meanwhile.
                long total = 0;
                for (AppUsage usage : appUsages) total += usage.getUsage();
                int j = 0;
                for (AppUsage usage : appUsages) {
                    // Float division before rounding: 1500 of 4000 gives 37.5, rounded to 38. With
                    // a zero total the division gives NaN, Math.round turns it into 0, and no
                    // slice is added.
                    int percentage = Math.round((float) usage.getUsage() / total * 100);
                    // Entries under half a percent round to 0 and get no slice; j advances only
                    // for kept slices, so colours stay consecutive.
                    if (percentage >= 1) {
                        Logger.logInfo("App: " + usage.getPackageName() + " " + usage.getUsage() + " " + percentage + "%");
                        pieChart.addPieSlice(new PieModel(usage.getAppName() + " " + percentage + "%", percentage, colors[j++ % 4]));
                    }
                    pieChart.setOnItemFocusChangedListener(new IOnItemFocusChangedListener() {
                        @Override
                        public void onItemFocusChanged(int i) {
                            // The focused slice index is used to pick from appUsages, the full
                            // sorted result for this refresh.
                            updateDetail(appUsages.get(i), view);
                        }
                    });
                    pieChart.setCurrentItem(0);
                }
                // Hides the progress bar once the chart for this result has been rebuilt.
                progressView.setVisibility(View.GONE);
            }

        }.execute();
    }

    /**
     * Both views are looked up under the fragment's root view and updated only when found, so a
     * layout lacking icon or text_usage still works.
     */
    private void updateDetail(AppUsage appUsage, View view) {
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        if (iconView != null) iconView.setImageDrawable(appUsage.getAppIcon());
        TextView usageView = (TextView) view.findViewById(R.id.text_usage);
        if (usageView != null) usageView.setText(appUsage.getHumanReadableUsage());
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

}
