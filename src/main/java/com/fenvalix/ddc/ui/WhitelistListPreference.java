/*
 * Replaces the preference's click with a Material dialog. The dialog lists the entries with the
 * current value checked and has a Cancel button and a Rename button; Rename hands the activity
 * from setActivity to SettingsActivity.showWhitelistRenameDialog.
 */
package com.fenvalix.ddc.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.activity.SettingsActivity;

/**
 * The whitelist chooser. Its list dialog also has a Rename button that opens the whitelist rename
 * dialog on the activity set with setActivity.
 */
public class WhitelistListPreference extends ListPreference {

    private Activity activity;

    public WhitelistListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onClick() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background);
        builder.setTitle(getTitle());
        builder.setIcon(getDialogIcon());
        builder.setNegativeButton(android.R.string.cancel, null);
        // Passes whatever setActivity stored, or null if it was never called, so set it before the
        // preference can be clicked.
        builder.setNeutralButton(R.string.rename, (dialog, which) -> SettingsActivity.showWhitelistRenameDialog(activity));
        // The entries and entry values must line up, because the picked index selects the value
        // that is saved.
        builder.setSingleChoiceItems(getEntries(), findIndexOfValue(getValue()), (dialog, which) -> {
            dialog.dismiss();
            // As in ListPreference, the value is saved only when the change listener accepts it.
            String value = getEntryValues()[which].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        });
        builder.show();
    }
}
