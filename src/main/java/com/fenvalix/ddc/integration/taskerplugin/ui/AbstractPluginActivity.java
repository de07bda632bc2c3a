/*
 * Adds a Don't save item to the plug-in editors' menu. Choosing it records the cancellation before
 * finishing, and subclasses read that flag through isCanceled when they finish.
 */
package com.fenvalix.ddc.integration.taskerplugin.ui;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvalix.ddc.R;

/**
 * Base of the plug-in editors the host app opens. Back finishes the editor, and the subclass's
 * finish() hands the setting back; "Don't save" marks it cancelled first, so that nothing is
 * handed back.
 */
public abstract class AbstractPluginActivity extends AppCompatActivity {

    private static final int MENU_DONT_SAVE = 1;

    /**
     * Stays false when Back closes the editor, so Back hands the setting back.
     */
    private boolean canceled = false;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_DONT_SAVE, Menu.NONE, R.string.tasker_plugin_dont_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Returning true keeps the menu shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == MENU_DONT_SAVE) {
            // The flag is set before finish(), so the subclass's finish already sees isCanceled()
            // as true.
            canceled = true;
            finish();
            return true;
        }
        // Other items go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return true if the user chose not to save, so the subclass must hand nothing back
     */
    protected boolean isCanceled() {
        return canceled;
    }
}
