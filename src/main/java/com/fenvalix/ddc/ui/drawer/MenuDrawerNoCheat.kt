/*
 * Drawer row for the no-escape setting. Tapping the row or its enable switch opens the main
 * settings screen highlighting category_no_escape.
 */
package com.fenvalix.ddc.ui.drawer

import android.content.Context
import android.view.View

import com.google.android.material.materialswitch.MaterialSwitch
import com.fenvalix.ddc.R
import com.fenvalix.ddc.activity.SettingsActivity
import com.fenvalix.ddc.activity.SettingsMainActivity

class MenuDrawerNoCheat(
    context: Context
) : IMenuDrawerItem<MenuDrawerNoCheat.ViewHolder>(context, R.layout.menu_drawer_no_cheat, IMenuDrawerItem.Type.NO_CHEAT) {

    override fun createViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(viewHolder: ViewHolder) {
        super.bindView(viewHolder)
        // A switch toggles itself before its click listener runs. So when startHighlight reports
        // that settings could not be opened, the switch is forced back off. The listener is
        // re-attached on every bind.
        viewHolder.itemView.findViewById<View>(R.id.enable).setOnClickListener { v: View? ->
            if (!SettingsActivity.startHighlight(
                    context,
                    SettingsMainActivity::class.java,
                    "category_no_escape"
                )
            ) {
                // Settings could not be opened, so turn the switch back off
                val view = viewHolder.itemView
                val swth = view.findViewById<View>(R.id.enable) as MaterialSwitch
                swth.setChecked(false)
            }
        }
    }

    override fun onClick() {
        super.onClick()
        // Here the boolean returned by startHighlight is not used.
        SettingsActivity.startHighlight(
            context,
            SettingsMainActivity::class.java,
            "category_no_escape"
        )
    }

    class ViewHolder(view: View) : AnimatedViewHolder(view)
}
