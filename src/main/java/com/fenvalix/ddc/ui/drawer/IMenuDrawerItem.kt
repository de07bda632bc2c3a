/*
 * Base for menu drawer rows shown in a RecyclerView. Each item holds its layout id and a Type,
 * inflates its view holder from that layout, and in bindView sends clicks on the whole row to
 * onClick. Subclasses supply createViewHolder and may override the click hooks.
 */
package com.fenvalix.ddc.ui.drawer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

abstract class IMenuDrawerItem<T : RecyclerView.ViewHolder>(val context: Context, @field:LayoutRes val layout: Int,
                                                                                   val type: Type) {
    open fun getViewHolder(parent: ViewGroup?): T {
        // attachToRoot is false, so the parent only supplies layout params and the RecyclerView
        // adds the view itself.
        return createViewHolder(LayoutInflater.from(context).inflate(layout, parent, false))
    }

    abstract fun createViewHolder(v: View): T
    open fun bindView(holder: T) {
        // Overrides must call super to keep row clicks reaching onClick.
        holder.itemView.setOnClickListener { v: View? -> onClick() }
    }

    open fun onClick() {}
    open fun onItemLongClicked() {}
    enum class Type {
        ITEM, TILE, NO_CHEAT, SECTION, HEADER, ITEM_LONG, APP_TITLE, ITEM_SECOND, END
    }
}
