/*
 * Drawer row of type HEADER built from the main drawer header layout; binding only adds the base
 * click wiring, and the holder keeps no view references.
 */
package com.fenvalix.ddc.ui.drawer

import android.content.Context
import android.view.View
import com.fenvalix.ddc.R

class MenuDrawerHeader(context: Context) : IMenuDrawerItem<MenuDrawerHeader.ViewHolder>(context, R.layout.header_main_drawer, Type.HEADER) {
    override fun createViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(holder: ViewHolder) {
        super.bindView(holder)
    }

    class ViewHolder(itemView: View) : AnimatedViewHolder(itemView)
}
