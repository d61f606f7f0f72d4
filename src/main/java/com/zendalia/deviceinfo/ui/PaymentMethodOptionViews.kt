/*
 * Holds the row, label and radio views of one payment-method option.
 */
package com.zendalia.deviceinfo.ui

import android.widget.LinearLayout
import android.widget.TextView

private data class PaymentMethodOptionViews(
    val row: LinearLayout,
    val label: TextView,
    val radio: TextView,
)
