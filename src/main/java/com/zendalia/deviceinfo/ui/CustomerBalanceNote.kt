/*
 * Builds a small secondary-colored hint TextView explaining negative balance values.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.widget.TextView
import com.zendalia.deviceinfo.R

// Hint explaining what a negative entered balance value means.
fun Context.customerBalanceDirectionNote(): TextView =
    TextView(this).apply {
        text = getString(R.string.customer_balance_negative_hint)
        textSize = 12f
        setTextColor(getColor(R.color.secondary_text))
        // The fixed tag lets the view be located with findViewWithTag.
        tag = "customer-balance-direction"
    }

/** The same hint for callers that pass the context instead of using it as receiver. */
@JvmName("customerBalanceDirectionNoteOf")
fun customerBalanceDirectionNote(context: Context): TextView = context.customerBalanceDirectionNote()
