/*
 * Ties a price field to its input box and its row view.
 */
package com.zendalia.deviceinfo.ui

import android.view.View
import android.widget.EditText

internal data class TodayPriceFieldBinding(
    val field: TodayPriceField,
    val inputView: EditText,
    val rowView: View,
)
