/*
 * Lists every launchable app with a checkbox and a per-app minute limit for the app list that
 * settings mark as current. onCreate reads the list key and its package set, collects launcher
 * apps, sorts them by name and binds them through AppAdapter. Each checkbox change goes through
 * setEnabled, which saves the whole set at once. A long press opens showLimitDialog, which saves
 * the limit and redraws that one row. Because every change is saved as it happens, leaving the
 * screen needs no save step.
 */
package com.fenvalix.ddc.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.model.App;
import com.fenvalix.ddc.view.ToolbarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Edits the current app list: the apps allowed during a challenge, and a time limit per app
 * (long press).
 */
public class AppListActivity extends AppCompatActivity {

    /**
     * The key of the list being edited. It is read once in onCreate, so a change of the current
     * list while this screen is open is not seen.
     */
    private String whitelist;
    /**
     * Changed in place by setEnabled and saved whole after each change. Row checkbox states are
     * read from it on every bind.
     */
    private Set<String> enabledPackages;
    private final List<App> apps = new ArrayList<>();
    private AppAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any AppContext.settings() call below, so settings are ready even if this
        // screen is the first one the process starts.
        AppContext.initAll(getApplicationContext());
        setContentView(R.layout.activity_app_list);
        ToolbarUtil.apply(this);

        // SettingsActivity saves the chosen list as the current one before it starts this screen.
        whitelist = AppContext.settings().getCurrentWhitelist();
        enabledPackages = AppContext.settings().getAppList(whitelist);

        getSupportActionBar().setTitle(AppContext.settings().getCurrentWhitelistName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PackageManager packageManager = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> packages = new HashSet<>();
        // Flag 0 returns every activity with MAIN and LAUNCHER, which can include several from one
        // package.
        for (ResolveInfo info : packageManager.queryIntentActivities(launcherIntent, 0)) {
            // One row per package, even if it has several launcher activities.
            if (packages.add(info.activityInfo.packageName)) {
                apps.add(new App(info.activityInfo.packageName, info.loadLabel(packageManager).toString(), info.loadIcon(packageManager), null));
            }
        }
        // Case-insensitive, so "alpha" sorts before "Beta"; a plain compareTo would put every
        // capital letter first.
        Collections.sort(apps, (a, b) -> a.getAppName().compareToIgnoreCase(b.getAppName()));
        Logger.logInfo("AppListActivity: " + apps.size() + " apps, list " + whitelist);

        // The adapter is created after apps is filled, so the first layout already shows the full
        // list.
        adapter = new AppAdapter();
        ((RecyclerView) findViewById(R.id.list)).setAdapter(adapter);
    }

    private void setEnabled(App app, boolean enabled) {
        if (enabled) {
            enabledPackages.add(app.getPackageName());
        } else {
            enabledPackages.remove(app.getPackageName());
        }
        // Saving the full set on every toggle keeps the stored list in step even if the activity
        // is killed without warning.
        AppContext.settings().saveAppList(enabledPackages, whitelist);
    }

    private void showLimitDialog(final App app, final int position) {
        final ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_edit_single_line, null);
        final EditText edit = view.findViewById(R.id.edit);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setHint(R.string.app_limit_hint);
        // Only positive limits prefill the field; with none, the hint shows.
        int limit = AppContext.settings().getWhitelistTimeLimit(whitelist, app.getPackageName());
        if (limit > 0) {
            edit.setText(String.valueOf(limit));
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle(app.getAppName())
                .setMessage(R.string.app_limit_title)
                .setView(view)
                .setNegativeButton(R.string.cancel_simple, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String text = edit.getText().toString().trim();
                    try {
                        // An empty field or 0 removes the limit.
                        int minutes = text.length() == 0 ? 0 : Integer.parseInt(text);
                        AppContext.settings().setWhitelistTimeLimit(whitelist, app.getPackageName(), minutes);
                        // Only the long-pressed row is rebound, which rereads the limit for its
                        // subtitle.
                        adapter.notifyItemChanged(position);
                    } catch (NumberFormatException e) {
                        Logger.logWarning("AppListActivity: bad limit " + text);
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen. Changes are already saved.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class AppAdapter extends RecyclerView.Adapter<AppViewHolder> {

        @NonNull
        @Override
        public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final AppViewHolder holder, int position) {
            final App app = apps.get(position);
            holder.icon.setImageDrawable(app.getIcon());
            holder.title.setText(app.getAppName());

            int limit = AppContext.settings().getWhitelistTimeLimit(whitelist, app.getPackageName());
            holder.subtitle.setText(limit > 0 ? getString(R.string.app_limit, limit) : getString(R.string.app_no_limit));

            // The listener is removed first, so setting the recycled row's state saves nothing.
            holder.enabled.setOnCheckedChangeListener(null);
            // Binding order matters: with the old listener still attached, this call would save
            // the recycled row's state under the previous app.
            holder.enabled.setChecked(enabledPackages.contains(app.getPackageName()));
            holder.enabled.setOnCheckedChangeListener((button, checked) -> setEnabled(app, checked));

            // Toggling the checkbox fires its listener, so a click on the row saves exactly like a
            // click on the box.
            holder.itemView.setOnClickListener(v -> holder.enabled.toggle());
            holder.itemView.setOnLongClickListener(v -> {
                // The position is read at click time, not captured at bind, so the dialog
                // refreshes the row the holder shows now.
                showLimitDialog(app, holder.getBindingAdapterPosition());
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    /**
     * Looks up the row's views once per holder. onBindViewHolder then only sets values, even as
     * rows are recycled.
     */
    private static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final CheckBox enabled;

        AppViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.icon);
            title = v.findViewById(R.id.title);
            subtitle = v.findViewById(R.id.subtitle);
            enabled = v.findViewById(R.id.enabled);
        }
    }
}
