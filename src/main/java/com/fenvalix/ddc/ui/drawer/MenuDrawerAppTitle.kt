/*
 * Drawer row of type APP_TITLE that shows the app's long name from resources.
 */
package com.fenvalix.ddc.ui.drawer

import android.content.Context
import android.view.View
import android.widget.TextView
import com.fenvalix.ddc.R

class MenuDrawerAppTitle(context: Context) : IMenuDrawerItem<MenuDrawerAppTitle.ViewHolder>(context, R.layout.menu_drawer_app_title, Type.APP_TITLE) {
    override fun createViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(holder: ViewHolder) {
        super.bindView(holder)
        // super.bindView runs first so the row still sends clicks to onClick, which this class
        // does not override.
        holder.title.text = context.getString(R.string.app_name_long)
    }

    class ViewHolder(itemView: View) : AnimatedViewHolder(itemView) {
        /**
         * Looked up once per holder by the platform id android.R.id.title, which the layout must
         * contain.
         */
        var title: TextView = itemView.findViewById(android.R.id.title)
    }
}
