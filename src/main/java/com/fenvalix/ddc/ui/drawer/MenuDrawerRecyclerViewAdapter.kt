/*
 * Adapter that lets each drawer item build and bind its own holder. The view type of a row is the
 * ordinal of its item's type.
 */
package com.fenvalix.ddc.ui.drawer

import android.app.Activity
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class MenuDrawerRecyclerViewAdapter(val context: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val items: MutableList<IMenuDrawerItem<*>>

    init {
        items = ArrayList()
    }

    /**
     * Replaces the whole list rather than appending to it; this method sends no change
     * notification.
     */
    fun add(items: List<IMenuDrawerItem<*>>) {
        this.items.clear()
        this.items.addAll(items)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The first item whose type ordinal equals viewType builds the holder. For example,
        // viewType 0 uses the first item whose type has ordinal 0, so all items of one type must
        // share a holder class.
        for (item in items) {
            if ((item.type.ordinal) == viewType) {
                return item.getViewHolder(parent)
            }
        }
        // No item of this view type: fall back to a section holder
        return MenuDrawerSection.ViewHolder(parent)
    }

    override fun getItemViewType(position: Int): Int {
        return (items[position].type).ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The unchecked cast relies on the holder having been built by an item of the same type.
        @Suppress("UNCHECKED_CAST")
        val item = items[position] as IMenuDrawerItem<RecyclerView.ViewHolder>
        item.bindView(holder)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
