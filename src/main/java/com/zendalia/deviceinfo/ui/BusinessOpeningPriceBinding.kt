/*
 * Pairs a price field with the EditText that edits it.
 */
package com.zendalia.deviceinfo.ui

import android.widget.EditText

internal data class BusinessOpeningPriceBinding(
    val field: TodayPriceField,
    val input: EditText
)
