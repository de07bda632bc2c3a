/*
 * Same icon-and-label drawer row as MenuDrawerItem, but inflated from menu_drawer_item_second and
 * tagged ITEM_SECOND. The adapter therefore treats it as its own view type with its own holders.
 */
package com.fenvalix.ddc.ui.drawer

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.fenvalix.ddc.R

abstract class MenuDrawerItemSecond(
    context: Context,
    val text: String,
    val iconRes: Int
) : IMenuDrawerItem<MenuDrawerItemSecond.ViewHolder>(context, R.layout.menu_drawer_item_second, IMenuDrawerItem.Type.ITEM_SECOND) {

    override fun createViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(viewHolder: ViewHolder) {
        super.bindView(viewHolder)
        viewHolder.title.text = text
        viewHolder.icon.setImageResource(iconRes)
    }

    abstract override fun onClick()

    class ViewHolder(view: View) : AnimatedViewHolder(view) {
        // The second layout also needs the platform title and icon ids; if either is missing,
        // holder creation fails.
        var title: TextView = view.findViewById(android.R.id.title)
        var icon: ImageView = view.findViewById(android.R.id.icon)
    }
}
