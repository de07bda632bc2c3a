/*
 * Installs the layout's toolbar as the action bar; it must run after setContentView, or
 * findViewById finds nothing.
 */
package com.fenvalix.ddc.view;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenvalix.ddc.R;

public class ToolbarUtil {

    /**
     * Makes the layout's R.id.toolbar the activity's action bar, so getSupportActionBar() is set
     * afterwards.
     */
    public static void apply(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
    }
}
