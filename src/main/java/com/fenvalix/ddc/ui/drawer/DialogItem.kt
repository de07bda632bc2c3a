/*
 * Base for an entry in an item dialog, holding a title, a drawable icon and an optional subtitle,
 * with the action left to onClick in subclasses.
 */
package com.fenvalix.ddc.ui.drawer

import androidx.annotation.DrawableRes

abstract class DialogItem (title: String, @param:DrawableRes val iconRes: Int) {
    val title: String

    var subtitle: String? = null

    init {
        this.title = title
    }

    abstract fun onClick()

    /**
     * Compares title, iconRes and subtitle only, so two items with the same text and icon but
     * different actions are equal; hashCode uses the same three fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DialogItem) return false
        if (title != other.title) return false
        if (iconRes != other.iconRes) return false
        if (subtitle != other.subtitle) return false

        return true
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + iconRes
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        return result
    }
}
