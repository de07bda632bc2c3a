/*
 * Shows a list preference's choices in a Material single-choice dialog and applies a pick only
 * when the change listener accepts it.
 */
package com.fenvalix.ddc.ui

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenvalix.ddc.R

open class ListPreference : androidx.preference.ListPreference {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    override fun onClick() {
        val builder = MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
        builder.setTitle(title)
        builder.setIcon(dialogIcon)
        builder.setNegativeButton(android.R.string.cancel, null)
        // The current value's index preselects a row; indexOf returns -1 when the value is not
        // among entryValues, so no row is checked.
        builder.setSingleChoiceItems(entries, entryValues.indexOf(value)) { di: DialogInterface, i: Int ->
            di.dismiss()
            // A tap closes the dialog and commits at once, so no OK button is needed;
            // callChangeListener can still veto the new value.
            if (i >= 0) entryValues?.let {
                val value = entryValues[i].toString()
                if (callChangeListener(value)) {
                    setValue(value)
                }
            }
        }
        builder.show()
    }
}
