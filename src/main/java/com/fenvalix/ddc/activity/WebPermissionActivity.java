/*
 * Steps the user through pager pages one at a time. Agree runs the current page's action and then
 * advances, while skip and next advance without it. Stepping past the last page sets RESULT_OK and
 * finishes, so a caller waiting for a result gets OK whether pages were agreed to or skipped. The
 * current page index is saved and restored across recreation, and an adapter with zero pages
 * closes the screen on resume.
 */
package com.fenvalix.ddc.activity;

import android.content.Context;
import android.content.Intent;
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

public class WebPermissionActivity extends AppCompatActivity {

    private NoEscapeManager manager;
    /**
     * Null until onCreate. onSaveInstanceState, next and onResume dereference it.
     */
    private ViewPager pager = null;
    private boolean recreate = false;

    private Handler handler;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("page", pager.getCurrentItem());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_permission);

        AppContext.initAll(getApplicationContext());

        // Next starts hidden, so only agree and skip navigate.
        findViewById(R.id.next).setVisibility(View.GONE);
        findViewById(R.id.agree).setVisibility(View.VISIBLE);
        findViewById(R.id.skip).setVisibility(View.VISIBLE);

        manager = new NoEscapeManager(this);
        pager = (ViewPager)findViewById(R.id.viewpager);
        // ViewPager raises limits below 1 to 1, so neighbouring pages are still created.
        pager.setOffscreenPageLimit(0);
        // A fresh start shows page 0. After recreation the saved index is applied once onCreate
        // has returned.
        new Handler().post(() -> pager.setCurrentItem(savedInstanceState == null ? 0 : savedInstanceState.getInt("page")));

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

                    getWindow().setStatusBarColor(getResources().getColor(((PreviewPagerAdapter) pager.getAdapter()).getPages().get(i).getBackgroundResource()));
                    getWindow().setNavigationBarColor(getResources().getColor(((PreviewPagerAdapter) pager.getAdapter()).getPages().get(i).getBottomBackgroundResource()));

                    ((PreviewPageFragment) ((PreviewPagerAdapter) pager.getAdapter()).getItem(i)).refresh();
            }

            @Override
            public void onPageScrollStateChanged(final int i) {
            }
        });


        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action runs before next(), so on the last page it still runs, and then the
                // activity finishes with RESULT_OK.
                PreviewPage page = getCurrentPage();
                if (page != null) {
                    page.action();
                    next();
                }
            }
        });

        // Advances without running the page's action, yet a skip on the last page also yields
        // RESULT_OK.
        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        new Handler();
    }

    /**
     * True when the current index is count - 1. For example, with 2 pages and item 1, 2 == 1 + 1.
     */
    private boolean isLastPage() {
        return pager.getAdapter().getCount() == pager.getCurrentItem() + 1;
    }

    private void next() {
        if (isLastPage()) {
            // The result must be set before finish so that it is delivered to the caller.
            setResult(RESULT_OK);
            finish();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An empty adapter finishes at once, and no result was set, so RESULT_CANCELED is
        // returned.
        if (pager.getAdapter() != null && pager.getAdapter().getCount() == 0) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private PreviewPage getCurrentPage() {
        // Indexes the adapter's page list by the pager position. A position outside the list
        // throws IndexOutOfBoundsException.
        return ((PreviewPagerAdapter) pager.getAdapter()).getPages().get(pager.getCurrentItem());
    }

    /**
     * Uses plain startActivity, so no result reaches the caller through this path.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, WebPermissionActivity.class);
        context.startActivity(intent);
    }
}
