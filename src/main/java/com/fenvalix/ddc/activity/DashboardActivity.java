/*
 * Hosts the usage dashboard screen: on creation it sets the dashboard layout, runs the app-wide
 * setup, tint and toolbar helpers, then titles the action bar and shows an up arrow, and any menu
 * action closes it.
 */
package com.fenvalix.ddc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.view.TintUtil;
import com.fenvalix.ddc.view.ToolbarUtil;

public class DashboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        AppContext.initAll(getApplicationContext());
        TintUtil.tint(this);
        ToolbarUtil.apply(this);
        getSupportActionBar().setTitle(getResources().getString(R.string.usage));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public static void start(Context context) {
        // The NEW_TASK flag lets callers start this from a non-activity context, such as a service
        // or the application context, which Android otherwise rejects.
        context.startActivity(new Intent(context.getApplicationContext(), DashboardActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_close, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is never checked, so the close item and the up arrow both finish the screen.
        finish();
        return true;
    }

}
