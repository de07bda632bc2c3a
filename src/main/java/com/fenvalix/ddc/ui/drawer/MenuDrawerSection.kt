/*
 * Header row for a drawer section, inflated from menu_drawer_section under the SECTION type. It
 * shows only a text label and has no icon. Its holder is also the adapter's fallback.
 */
package com.fenvalix.ddc.ui.drawer

import android.content.Context
import android.view.View
import android.widget.TextView

import com.fenvalix.ddc.R

class MenuDrawerSection(
    context: Context,
    val text: String
) : IMenuDrawerItem<MenuDrawerSection.ViewHolder>(context, R.layout.menu_drawer_section, IMenuDrawerItem.Type.SECTION) {

    override fun createViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(viewHolder: ViewHolder) {
        super.bindView(viewHolder)
        viewHolder.title.text = text
    }

    class ViewHolder(view: View) : AnimatedViewHolder(view) {
        var title: TextView = view.findViewById(android.R.id.title)
    }
}
