/*
 * Pairs a group tab's container layout with its label text view.
 */
package com.zendalia.deviceinfo.ui

import android.widget.LinearLayout
import android.widget.TextView

internal data class DeliveryGroupTabViews(
    val containerView: LinearLayout,
    val labelView: TextView
)
