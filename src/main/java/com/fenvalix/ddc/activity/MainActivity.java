/*
 * The home screen: one list made of the challenge cards followed by the recorded achievements,
 * plus a navigation drawer. onCreate sets up settings, toolbar, drawer and the challenge adapter.
 * Each onResume swaps in a fresh achievement adapter behind it, so the list reflects results added
 * while the user was away. onRename, called through RenameHandler, redraws the challenge cards.
 * The static helpers serve other screens: one asks for the overlay permission, one builds the
 * browser intent.
 */
package com.fenvalix.ddc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.adapter.AchievementAdapter;
import com.fenvalix.ddc.adapter.ChallengeAdapter;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.service.ChallengeService;
import com.fenvalix.ddc.service.DdcAccessibilityService;
import com.fenvalix.ddc.ui.drawer.IMenuDrawerItem;
import com.fenvalix.ddc.ui.drawer.MenuDrawerAppTitle;
import com.fenvalix.ddc.ui.drawer.MenuDrawerEnd;
import com.fenvalix.ddc.ui.drawer.MenuDrawerHeader;
import com.fenvalix.ddc.ui.drawer.MenuDrawerItem;
import com.fenvalix.ddc.ui.drawer.MenuDrawerNoCheat;
import com.fenvalix.ddc.ui.drawer.MenuDrawerRecyclerViewAdapter;
import com.fenvalix.ddc.ui.drawer.MenuDrawerSection;
import com.fenvalix.ddc.view.ToolbarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: the challenge cards followed by the achievements in one list, and the drawer with
 * the screens that only this one opens.
 */
public class MainActivity extends AppCompatActivity implements RenameHandler {

    private DrawerLayout drawerLayout;

    /**
     * Shows the adapters one after another in one RecyclerView: challenge cards first, then
     * achievements, as added in onCreate and onResume.
     */
    private ConcatAdapter listAdapter;
    private ChallengeAdapter challengeAdapter;
    private AchievementAdapter achievementAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything reads settings; ChallengeAdapter's constructor does.
        AppContext.initAll(getApplicationContext());

        setContentView(R.layout.activity_main);
        ToolbarUtil.apply(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // syncState sets the hamburger icon to match the drawer's current open or closed state.
        toggle.syncState();

        List<IMenuDrawerItem<?>> items = new ArrayList<>();
        items.add(new MenuDrawerHeader(this));
        items.add(new MenuDrawerAppTitle(this));
        items.add(new MenuDrawerSection(this, getString(R.string.drawer_section)));
        // Each drawer entry closes the drawer before starting its screen, so the drawer is shut
        // when the user comes back.
        items.add(new MenuDrawerItem(this, getString(R.string.settings), R.drawable.ic_drawer_settings) {
            @Override
            public void onClick() {
                drawerLayout.closeDrawers();
                SettingsActivity.start(MainActivity.this);
            }
        });
        items.add(new MenuDrawerItem(this, getString(R.string.chart), R.drawable.ic_drawer_chart) {
            @Override
            public void onClick() {
                drawerLayout.closeDrawers();
                ChartActivity.start(MainActivity.this);
            }
        });
        items.add(new MenuDrawerItem(this, getString(R.string.drawer_tour), R.drawable.ic_drawer_tour) {
            @Override
            public void onClick() {
                drawerLayout.closeDrawers();
                startActivity(new Intent(MainActivity.this, TourActivity.class).putExtra(TourActivity.EXTRA_FORCE, true));
            }
        });
        items.add(new MenuDrawerNoCheat(this));
        items.add(new MenuDrawerEnd(this));

        MenuDrawerRecyclerViewAdapter drawerAdapter = new MenuDrawerRecyclerViewAdapter(this);
        drawerAdapter.add(items);
        ((RecyclerView) findViewById(R.id.drawer_list)).setAdapter(drawerAdapter);
        // add() does not notify.
        drawerAdapter.notifyDataSetChanged();

        challengeAdapter = new ChallengeAdapter(this);
        // Only the challenge adapter is added here. The achievements follow in onResume, which
        // always runs after onCreate.
        listAdapter = new ConcatAdapter(challengeAdapter);
        ((RecyclerView) findViewById(R.id.list)).setAdapter(listAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AchievementAdapter copies the list it is given, so a new one picks up results added
        // since the last time.
        if (achievementAdapter != null) {
            // Removing the old adapter before adding the new one keeps one achievement section.
            // The first resume finds none and skips this.
            listAdapter.removeAdapter(achievementAdapter);
        }
        achievementAdapter = new AchievementAdapter(this, AppContext.settings().getAchievements());
        listAdapter.addAdapter(achievementAdapter);
        // Redraws the cards, which may show settings changed on another screen.
        challengeAdapter.notifyDataSetChanged();
    }

    /**
     * The challenge cards name the current app list: a rename from a card shows at once.
     */
    @Override
    public void onRename() {
        challengeAdapter.notifyDataSetChanged();
    }

    /**
     * Explains and opens the overlay permission screen. Does nothing when the lock can already be
     * shown, through the overlay permission or the accessibility service.
     */
    public static void showOverlayPermissionDialog(Activity activity) {
        // Returns early when either way of showing the lock already works. The dialog appears only
        // when both are missing.
        if (android.provider.Settings.canDrawOverlays(activity) || DdcAccessibilityService.isAccessibilityEnabled(activity)) {
            return;
        }
        Logger.logInfo("MainActivity: overlay permission dialog");
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.permission)
                .setMessage(R.string.draw_overlay_permission)
                .setPositiveButton(R.string.ok, (dialog, which) -> activity.startActivity(ChallengeService.getDrawOverlayPermissionIntent(activity, false)))
                .setNegativeButton(R.string.cancel_simple, null)
                .show();
    }

    /**
     * The detox browser, as the lock screen's browser tile starts it.
     */
    public static Intent getBrowserStartIntent(Context context) {
        // Builds an explicit intent for BrowserActivity with no extras or flags. A caller outside
        // an activity must add NEW_TASK itself.
        return new Intent(context, BrowserActivity.class);
    }
}
