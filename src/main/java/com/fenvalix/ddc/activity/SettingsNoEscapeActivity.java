/*
 * Shows the No Escape preferences and, while No Escape is on, prompts the user to finish its
 * setup. When NoEscapeManager finds a protection not yet granted and isNoEscapeNever is false, a
 * dialog offers to open NoEscapeActivity, to cancel, or to stop asking.
 */
package com.fenvalix.ddc.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.context.Settings;

public class SettingsNoEscapeActivity extends SettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings settings = new Settings(this);
        if (settings.isNoEscape()) {
            Logger.logInfo("DDC: no escape show");
            settings.setNoEscapeSuggestTimeIfNoAllOption();
            showNoEscapeDialog();
        }
    }

    private void showNoEscapeDialog() {
        try {
            final NoEscapeManager noEscapeManager = new NoEscapeManager(this);
            final Settings settings = new Settings(this);
            Logger.logInfo("DDC: showNoEscapeDialog " + noEscapeManager.isNoEscapeFullyConfigured());
            // The neutral button calls setNoEscapeNever; once isNoEscapeNever returns true this
            // dialog is skipped, while cancel lets it appear again the next time the screen is
            // created.
            if (!settings.isNoEscapeNever() && !noEscapeManager.isNoEscapeFullyConfigured()) {
                new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                        .setTitle(R.string.no_escape)
                        .setMessage(R.string.noescape_not_using_all_means)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No Escape is set again before the walkthrough opens, and
                                // NEW_TASK starts NoEscapeActivity in its own task rather than on
                                // top of this screen's result flow.
                                settings.setNoEscape();
                                Intent intent = new Intent(SettingsNoEscapeActivity.this, NoEscapeActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel_simple, null)
                        .setNeutralButton(R.string.never, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new Settings(SettingsNoEscapeActivity.this).setNoEscapeNever();
                            }
                        }).show();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public int getSettingsResource() {
        return R.xml.settings_no_escape;
    }

}
