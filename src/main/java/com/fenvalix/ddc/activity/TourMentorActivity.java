/*
 * Shows a separate pager tour whose bar colors follow the selected page and whose buttons only
 * navigate or close. Unlike the main tour, it reads no settings to decide whether to show itself
 * and records nothing. Next advances one page and finishes on the last page, while skip finishes
 * at once. Each newly selected page's fragment is refreshed.
 */
package com.fenvalix.ddc.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.fragment.preview.PreviewPage;
import com.fenvalix.ddc.fragment.preview.PreviewPageFragment;
import com.fenvalix.ddc.fragment.preview.PreviewPagerAdapter;
import com.fenvalix.ddc.util.EdgeToEdgeUtil;

public class TourMentorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tour_mentor);

        AppContext.initAll(getApplicationContext());

        // Skip is always visible here, whatever the first-use state.
        findViewById(R.id.skip).setVisibility(View.VISIBLE);

        final ViewPager pager = (ViewPager) findViewById(R.id.viewpager);

        EdgeToEdgeUtil.insetsBottom(findViewById(R.id.next));
        EdgeToEdgeUtil.insetsBottom(findViewById(R.id.agree));
        EdgeToEdgeUtil.insetsBottom(findViewById(R.id.skip));
        EdgeToEdgeUtil.insetsBottom(findViewById(R.id.indicator));

        // onPageSelected supplies colors only for pages chosen later, so the first page's colors
        // are set here. Errors are logged and the default colors kept.
        try {
            getWindow().setStatusBarColor(getResources().getColor(((PreviewPagerAdapter) pager.getAdapter()).getPages().get(0).getBackgroundResource()));
            getWindow().setNavigationBarColor(getResources().getColor(((PreviewPagerAdapter) pager.getAdapter()).getPages().get(0).getBottomBackgroundResource()));

        } catch (Exception e) {
            Logger.logSevere(e);
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(final int i) {

                // Page i is looked up in the adapter's page list, so that list must cover every
                // adapter position.
                getWindow().setStatusBarColor(getResources().getColor(((PreviewPagerAdapter) pager.getAdapter()).getPages().get(i).getBackgroundResource()));
                getWindow().setNavigationBarColor(getResources().getColor(((PreviewPagerAdapter) pager.getAdapter()).getPages().get(i).getBottomBackgroundResource()));

                ((PreviewPageFragment) ((PreviewPagerAdapter) pager.getAdapter()).getItem(i)).refresh();
            }

            @Override
            public void onPageScrollStateChanged(final int i) {
            }
        });


        // Posted to the main looper, so it runs after onCreate completes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(0);
            }
        });

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View view) {
                                                                        // Next ends the tour on the last page. With 3 pages
                                                                        // and item 2, 3 == 2 + 1, so the activity finishes.
                                                                        if (pager.getAdapter().getCount() == pager.getCurrentItem() + 1) {
                                                                            finish();
                                                                        } else {
                                                                            pager.setCurrentItem(pager.getCurrentItem() + 1);
                                                                        }
                                                                    }
                                                                });

        // Closes without setting a result.
        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
