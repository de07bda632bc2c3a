/*
 * Builds a Material dialog that lists DialogItems and runs the chosen item's onClick. Each row
 * shows a title, an optional subtitle and an icon. Subclasses give the title resource, may give
 * subtitle and icon resources, and fill items in createItems. onCreateDialog builds a custom title
 * view, calls createItems, then feeds the list to an ArrayAdapter whose getView draws each row
 * from items.
 */
package com.fenvalix.ddc.ui.drawer

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenvalix.ddc.R

abstract class ItemDialogFragment : DialogFragment() {

    /**
     * The adapter and the click handler both index this list by row position, so it must match the
     * adapter's entries one to one.
     */
    val items: MutableList<DialogItem>

    init {
        items = ArrayList()
    }

    abstract val titleRes: Int

    /**
     * -1 means no subtitle, and the custom title hides that line.
     */
    open val subtitleRes: Int
        get() = -1

    /**
     * -1 means no icon, and the custom title hides the icon view.
     */
    @get:DrawableRes
    open val iconRes: Int
        get() = -1

    abstract fun createItems(context: Activity): ItemDialogFragment

    private fun addItem(position: Int, item: DialogItem) {
        items.add(position, item)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireActivity()
        val builder = MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
        builder.setTitle(titleRes)
        builder.setIcon(R.drawable.t_help)

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflated with no parent because the dialog itself places it as the title.
        val customView = layoutInflater.inflate(R.layout.dialog_support_title, null, false)

        customView.findViewById<TextView>(R.id.title).setText(titleRes)
        if (subtitleRes != -1) {
            customView.findViewById<TextView>(R.id.subtitle).setText(subtitleRes)
        } else {
            customView.findViewById<TextView>(R.id.subtitle).visibility = View.GONE
        }
        if (iconRes != -1)
            customView.findViewById<ImageView>(R.id.icon).setImageResource(iconRes)
        else
            customView.findViewById<ImageView>(R.id.icon).visibility = View.GONE

        builder.setCustomTitle(customView)

        // Items must exist before the adapter below is filled from them.
        createItems(context)

        // The adapter's String entries only set the row count; getView reads title, subtitle and
        // icon from items at the same position, e.g. row 2 draws items[2].
        val adapter = object : ArrayAdapter<String>(context, R.layout.drawer_item_entry_subtitle) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var convertView = convertView
                // A recycled row is reused when given; otherwise a new one is inflated.
                if (convertView == null) {
                    val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    convertView = inflate.inflate(R.layout.drawer_item_entry_subtitle, parent, false)
                }

                val dialogItem = items.get(position)
                val title = dialogItem.title
                val subTitle = dialogItem.subtitle
                val iconRes = dialogItem.iconRes
                convertView!!.findViewById<TextView>(R.id.title).text = title
                // The subtitle is made visible again because a recycled row may have had it
                // hidden.
                if (subTitle != null) {
                    convertView.findViewById<TextView>(R.id.subtitle)!!.text = subTitle
                    convertView.findViewById<TextView>(R.id.subtitle)!!.visibility = View.VISIBLE
                } else
                    convertView.findViewById<TextView>(R.id.subtitle)!!.visibility = View.GONE
                convertView.findViewById<ImageView>(R.id.icon)!!.setImageResource(iconRes)

                return convertView
            }
        }
        // One entry per item, so the adapter's count equals items.size.
        for (dialogItem in items) {
            adapter.add(dialogItem.title)
        }
        // The click index is the adapter position, which lines up with items because of the loop
        // above.
        builder.setAdapter(adapter) { di, i -> items.get(i).onClick() }
        builder.setNegativeButton(R.string.cancel_simple, null)

        return builder.create()
    }
}
