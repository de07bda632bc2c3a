/*
 * Icon-and-label drawer row that reuses the menu_drawer_item layout but carries the ITEM_LONG
 * type. The adapter therefore keeps it apart from ITEM rows even though their views match.
 */
package com.fenvalix.ddc.ui.drawer

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.fenvalix.ddc.R

abstract class MenuDrawerLongItem(
    context: Context,
    val text: String,
    val iconRes: Int
) : IMenuDrawerItem<MenuDrawerLongItem.ViewHolder>(context, R.layout.menu_drawer_item, IMenuDrawerItem.Type.ITEM_LONG) {

    override fun createViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(viewHolder: ViewHolder) {
        super.bindView(viewHolder)
        viewHolder.title.text = text
        viewHolder.icon.setImageResource(iconRes)
    }

    /**
     * Redeclared abstract, so each concrete subclass must supply its own click action.
     */
    abstract override fun onClick()

    class ViewHolder(view: View) : AnimatedViewHolder(view) {
        var title: TextView = view.findViewById(android.R.id.title)
        var icon: ImageView = view.findViewById(android.R.id.icon)
    }
}
