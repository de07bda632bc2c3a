/*
 * Feeds a list of preview pages to a ViewPager, one PreviewPageFragment per page. getItem passes
 * the page to the new fragment as a Serializable argument under the key page, and getCount is the
 * size of the list.
 */
package com.fenvalix.ddc.fragment.preview;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class PreviewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference rather than copied, and getPages returns this same list.
     */
    private List<PreviewPage> pages;

    public PreviewPagerAdapter(FragmentManager fragmentManager, List<PreviewPage> pages) {
        super(fragmentManager);
        this.pages = pages;
    }

    public List<PreviewPage> getPages() {
        return pages;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each request, and its arguments carry the page.
        Fragment fragment = new PreviewPageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("page", pages.get(position));

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
