/*
 * Drawer row of type END built from its own layout, whose binding adds nothing beyond the base
 * click wiring.
 */
package com.fenvalix.ddc.ui.drawer

import android.content.Context
import android.view.View
import android.widget.TextView
import com.fenvalix.ddc.R

/**
 * Menu drawer end.
 */
class MenuDrawerEnd(context: Context) : IMenuDrawerItem<MenuDrawerEnd.ViewHolder>(context, R.layout.menu_drawer_end, Type.END) {
    override fun createViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(holder: ViewHolder) {
        super.bindView(holder)
    }

    class ViewHolder(itemView: View) : AnimatedViewHolder(itemView) {
        /**
         * Found by android.R.id.title, so the layout must define a view with that id.
         */
        var title: TextView = itemView.findViewById(android.R.id.title)
    }
}
