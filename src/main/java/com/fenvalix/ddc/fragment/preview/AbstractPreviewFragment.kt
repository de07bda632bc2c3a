/*
 * Builds the preview pager in onCreateView: it inflates the subclass's layout, finds its pager and
 * gives it an adapter over the subclass's pages, which are fetched anew each time the view is
 * created.
 */
package com.fenvalix.ddc.fragment.preview

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.fenvalix.ddc.R

/**
 * Hosts a pager of preview pages. The subclass names the pages and its layout, which holds
 * R.id.viewpager. The adapter is set while the view is created, so a host activity that embeds
 * the fragment finds it on the pager right after setContentView.
 */
abstract class AbstractPreviewFragment : Fragment() {

    abstract val layout: Int

    abstract fun getPages(c: Context): List<PreviewPage>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layout, container, false)
        // The !! throws a NullPointerException when the layout has no R.id.viewpager.
        val pager = view.findViewById<ViewPager>(R.id.viewpager)!!
        // The adapter gets the child fragment manager, so fragments it adds belong to this
        // fragment.
        pager.adapter = PreviewPagerAdapter(childFragmentManager, getPages(requireContext()))
        return view
    }
}
