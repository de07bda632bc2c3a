/*
 * Presents a swipeable introduction whose status and navigation bar colors follow the selected
 * page, and that ends with an agree button recording that first use is complete and consent was
 * given. In onCreate it first decides whether to show the tour at all. A returning user with the
 * skip-tour setting goes straight to MainActivity, unless the force flag is set from the intent or
 * from saved state. When force is set, agree and skip only close this screen and return to
 * whatever opened it. It also starts ChallengeService when a current challenge exists and the
 * service is not already running.
 */
package com.fenvalix.ddc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.fragment.preview.PreviewPage;
import com.fenvalix.ddc.fragment.preview.PreviewPageFragment;
import com.fenvalix.ddc.fragment.preview.PreviewPagerAdapter;
import com.fenvalix.ddc.service.ChallengeService;
import com.fenvalix.ddc.util.EdgeToEdgeUtil;

public class TourActivity extends AppCompatActivity {

    /**
     * Used both as the intent extra key and as the saved-state key; for the intent only its
     * presence is checked.
     */
    public static final String EXTRA_FORCE = "force";

    /**
     * True when the tour was opened on purpose. It blocks the auto-redirect, the reminder
     * scheduling and the hand-off to MainActivity.
     */
    private boolean force = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_FORCE, force);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tour);

        // Must run before any AppContext.settings() call below.
        AppContext.initAll(getApplicationContext());

        if (savedInstanceState != null) {
            force = savedInstanceState.getBoolean(EXTRA_FORCE, false);
        }

        // Only hasExtra is tested, so an extra carrying false still forces the tour.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_FORCE)) {
            force = true;
        }

        // Redirects only if all three hold: not first use, skip-tour set and not forced. The
        // return stops wiring views on an activity that is already finishing.
        if (!AppContext.settings().isFirstUse() && (AppContext.settings().isSkipTour()) && !force) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
            return;
        }

        EdgeToEdgeUtil.insetsBottom(findViewById(R.id.next));
        EdgeToEdgeUtil.insetsBottom(findViewById(R.id.agree));
        EdgeToEdgeUtil.insetsBottom(findViewById(R.id.skip));
        EdgeToEdgeUtil.insetsBottom(findViewById(R.id.indicator));

        // On first use skip stays hidden, so the user has to page through to agree.
        if (AppContext.settings().isFirstUse()) {
            findViewById(R.id.skip).setVisibility(View.GONE);
        } else {
            findViewById(R.id.skip).setVisibility(View.VISIBLE);
        }

        if (AppContext.settings().getCurrentChallenge() != null && !ChallengeService.isRunning()) {
            ChallengeService.start(getApplicationContext());
        }

        final ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        // The first page's colors are applied directly here. Any failure, such as a null or
        // non-PreviewPagerAdapter adapter or an empty page list, is only logged, and the default
        // bar colors stay.
        try {
            getWindow().setStatusBarColor(getResources().getColor(((PreviewPagerAdapter)pager.getAdapter()).getPages().get(0).getBackgroundResource()));
            getWindow().setNavigationBarColor(getResources().getColor(((PreviewPagerAdapter)pager.getAdapter()).getPages().get(0).getBottomBackgroundResource()));
        } catch (Exception e) {
            Logger.logSevere(e);
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(final int i) {

                getWindow().setStatusBarColor(getResources().getColor(((PreviewPagerAdapter)pager.getAdapter()).getPages().get(i).getBackgroundResource()));
                getWindow().setNavigationBarColor(getResources().getColor(((PreviewPagerAdapter)pager.getAdapter()).getPages().get(i).getBottomBackgroundResource()));
                ((PreviewPageFragment)((PreviewPagerAdapter)pager.getAdapter()).getItem(i)).refresh();
                // This compares against getCurrentItem, not i. With 4 pages and item 3, 4 == 3 +
                // 1, so agree replaces next and skip is hidden.
                if (pager.getAdapter().getCount() == pager.getCurrentItem() + 1) {
                    findViewById(R.id.next).setVisibility(View.GONE);
                    findViewById(R.id.agree).setVisibility(View.VISIBLE);
                    findViewById(R.id.skip).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.next).setVisibility(View.VISIBLE);
                    findViewById(R.id.agree).setVisibility(View.GONE);
                    findViewById(R.id.skip).setVisibility(AppContext.settings().isFirstUse() ? View.GONE : View.VISIBLE);
                }
            }
            @Override
            public void onPageScrollStateChanged(final int i) {
            }
        });


        // Handler() binds to the main looper here, so the reset to page 0 runs after onCreate
        // returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(0);
            }
        });


        // Next is hidden on the last page, so this never moves past the end.
        findViewById(R.id.next).setOnClickListener(view -> {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        });

        findViewById(R.id.agree).setOnClickListener(view -> {
            AppContext.settings().setFirstUse(false);
            AppContext.settings().setAgree();

            // Collection is only ever switched on here, never off.
            if (AppContext.settings().isAnalyticsEnabled()) {
                FirebaseAnalytics.getInstance(TourActivity.this).setAnalyticsCollectionEnabled(true);
            }

            // A forced tour just finishes and does not schedule a reminder.
            if (!force) {
                ChallengeService.scheduleReminder(getApplicationContext());
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
            finish();
        });

        findViewById(R.id.skip).setOnClickListener(view -> {
            if (!force) {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
            finish();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // One second after each start, plays the click animation on the view with id image, if the
        // current layout contains one.
        new Handler().postDelayed(() -> {
            View imageView = findViewById(R.id.image);
            if (imageView != null) {
                imageView.findViewById(R.id.image).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.click));
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
