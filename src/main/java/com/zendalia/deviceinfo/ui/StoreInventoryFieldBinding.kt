/*
 * Pairs an inventory field with its input box and its surrounding row view.
 */
package com.zendalia.deviceinfo.ui

import android.view.View
import android.widget.EditText

internal data class StoreInventoryFieldBinding(
    val field: StoreInventoryField,
    val inputView: EditText,
    val rowView: View,
)
