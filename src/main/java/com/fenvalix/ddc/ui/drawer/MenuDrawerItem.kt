/*
 * Base for drawer rows that show a label beside an icon. The row is inflated from menu_drawer_item
 * under the ITEM type, and subclasses supply only the click action.
 */
package com.fenvalix.ddc.ui.drawer

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.fenvalix.ddc.R

abstract class MenuDrawerItem(
    context: Context,
    val text: String,
    val iconRes: Int
) : IMenuDrawerItem<MenuDrawerItem.ViewHolder>(context, R.layout.menu_drawer_item, IMenuDrawerItem.Type.ITEM) {

    override fun createViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    /**
     * Calls the base bindView first, then writes this item's label and icon into the holder.
     */
    override fun bindView(viewHolder: ViewHolder) {
        super.bindView(viewHolder)
        viewHolder.title.text = text
        viewHolder.icon.setImageResource(iconRes)
    }

    abstract override fun onClick()

    class ViewHolder(view: View) : AnimatedViewHolder(view) {
        // The layout must contain views with the platform title and icon ids; a missing one makes
        // findViewById return null, which fails these non-null properties as soon as the holder is
        // created.
        var title: TextView = view.findViewById(android.R.id.title)
        var icon: ImageView = view.findViewById(android.R.id.icon)
    }
}
