/*
 * Abstract drawer tile inflated from fragment_captcha_list_item2 under the TILE type. Binding sets
 * only the title; summary and icon are looked up but keep whatever the layout gives them.
 */
package com.fenvalix.ddc.ui.drawer

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.fenvalix.ddc.R

abstract class MenuDrawerTitleItem(
    context: Context,
    val text: String
) : IMenuDrawerItem<MenuDrawerTitleItem.ViewHolder>(context, R.layout.fragment_captcha_list_item2, IMenuDrawerItem.Type.TILE) {

    override fun createViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(viewHolder: ViewHolder) {
        super.bindView(viewHolder)
        viewHolder.title.text = text
    }

    abstract override fun onClick()

    class ViewHolder(view: View) : AnimatedViewHolder(view) {
        // All three platform ids must exist in the layout, or holder creation fails.
        var title: TextView = view.findViewById(android.R.id.title)
        var summary: TextView = view.findViewById(android.R.id.summary)
        var icon: ImageView = view.findViewById(android.R.id.icon)
    }
}
