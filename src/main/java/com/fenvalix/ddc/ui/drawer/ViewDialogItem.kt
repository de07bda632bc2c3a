/*
 * Dialog entry that opens its link through ViewIntent.url when clicked, using the activity it was
 * given.
 */
package com.fenvalix.ddc.ui.drawer

import android.app.Activity

import com.fenvalix.ddc.util.ViewIntent

class ViewDialogItem(
    val context: Activity,
    title: String,
    iconRes: Int,
    val link: String
) : DialogItem(title, iconRes) {

    override fun onClick() {
        ViewIntent.url(context, link)
    }
}
