/*
 * Walks the user through PreviewPage entries shown in a ViewPager and finishes with RESULT_OK
 * after the last one. The agree button runs the current page's action before advancing, skip only
 * advances, and the status and navigation bar colours follow each page's background resources. The
 * page index survives recreation through the saved state, and an adapter with no pages closes the
 * screen on resume.
 */
package com.fenvalix.ddc.activity;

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
import com.fenvalix.ddc.util.EdgeToEdgeUtil;

public class NoEscapeActivity extends AppCompatActivity {

    private ViewPager pager = null;

    private NoEscapeManager manager;

    private Handler handler;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page is saved under "page", and onCreate returns to it.
        outState.putInt("page", pager.getCurrentItem());
    }

    private boolean recreate = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_noescape);

        AppContext.initAll(getApplicationContext());

        // Only agree and skip are offered; next is hidden but still wired to the same advance
        // logic.
        findViewById(R.id.next).setVisibility(View.GONE);
        findViewById(R.id.agree).setVisibility(View.VISIBLE);
        findViewById(R.id.skip).setVisibility(View.VISIBLE);

        EdgeToEdgeUtil.insetsBottom(findViewById(R.id.next));
        EdgeToEdgeUtil.insetsBottom(findViewById(R.id.agree));
        EdgeToEdgeUtil.insetsBottom(findViewById(R.id.skip));
        EdgeToEdgeUtil.insetsBottom(findViewById(R.id.indicator));

        manager = new NoEscapeManager(this);

        pager = (ViewPager) findViewById(R.id.viewpager);
        // ViewPager raises any limit below 1 to 1, so neighbouring pages are still kept.
        pager.setOffscreenPageLimit(0);
        // Posting defers the jump until after onCreate returns; with no saved state the pager
        // starts at page 0, otherwise it returns to the saved index.
        new Handler().post(() -> pager.setCurrentItem(savedInstanceState == null ? 0 : savedInstanceState.getInt("page")));

        // First-page colours are set up front because the listener below only runs on a page
        // change; a missing adapter or empty page list is logged instead of crashing.
        try {
            getWindow().setStatusBarColor(getResources().getColor(((PreviewPagerAdapter) pager.getAdapter()).getPages().get(0).getBackgroundResource()));
            getWindow().setNavigationBarColor(getResources().getColor(((PreviewPagerAdapter) pager.getAdapter()).getPages().get(0).getBottomBackgroundResource()));
        } catch (Exception e) {
            Logger.logSevere(e);
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getWindow().setStatusBarColor(getResources().getColor(((PreviewPagerAdapter) pager.getAdapter()).getPages().get(position).getBackgroundResource()));
                getWindow().setNavigationBarColor(getResources().getColor(((PreviewPagerAdapter) pager.getAdapter()).getPages().get(position).getBottomBackgroundResource()));

                ((PreviewPageFragment) ((PreviewPagerAdapter) pager.getAdapter()).getItem(position)).refresh();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        findViewById(R.id.next).setOnClickListener(view -> {
            next();
        });

        findViewById(R.id.agree).setOnClickListener(view -> {
            // With no current page the click does nothing; otherwise the page's action runs first,
            // then the pager advances or the activity finishes.
            PreviewPage previewPage = getCurrentPage();
            if (previewPage != null) {
                previewPage.action();
                next();
            }
        });

        findViewById(R.id.skip).setOnClickListener(view -> {
            next();
        });

        handler = new Handler();

    }

    /**
     * For example, with 3 pages the last index is 2, and 2 + 1 == 3.
     */
    private boolean isLastPage() {
        return pager.getAdapter().getCount() == pager.getCurrentItem() + 1;
    }

    /**
     * On the last page, advancing finishes with RESULT_OK for the caller; otherwise it moves one
     * page on.
     */
    private void next() {
        if (isLastPage()) {
            setResult(RESULT_OK);
            finish();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An adapter with no pages leaves nothing to show, so the screen closes; a null adapter is
        // left alone.
        if (pager.getAdapter() != null && pager.getAdapter().getCount() == 0) {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Indexes the adapter's page list with the pager position, so the two must stay in step.
     */
    private PreviewPage getCurrentPage() {
        return ((PreviewPagerAdapter) pager.getAdapter()).getPages().get(pager.getCurrentItem());
    }

}
