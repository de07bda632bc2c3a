/*
 * A dialog item whose click starts the given Intent from the stored Context.
 */
package com.fenvalix.ddc.ui.drawer

import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes

class IntentDialogItem (val context: Context, title: String, @DrawableRes iconRes: Int, val intent: Intent) :
        DialogItem(title, iconRes) {
    override fun onClick() {
        context.startActivity(intent)
    }
}
