/*
 * Holds the custom broadcast action that makes StatWidget refresh itself.
 */
@file:JvmName("StatWidgetKt")

package com.fenvalix.ddc.widget

const val ACTION_WIDGET_UPDATE = "com.fenvalix.ddc.ACTION_WIDGET_UPDATE"
