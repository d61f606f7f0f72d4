/*
 * Shows a caption beside a balance input stating what the typed value means for one balance kind.
 * It re-renders on every text change and once at construction, choosing help text or the kind's
 * positive, negative or zero string.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.math.BigDecimal

// Displays what the signed value entered in the input means for this balance kind.
class CustomerBalanceDirectionView(
    context: Context,
    input: EditText,
    private val kind: CustomerBalanceKind,
) : TextView(context) {
    init {
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
        setPadding(dp(4), 0, dp(4), 0)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                render(value)
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        // Fills the caption for existing text, since the watcher only fires on later changes.
        render(input.text)
    }

    private fun render(value: CharSequence?) {
        // Blank or non-numeric text gives null and the help string; "-5" selects negativeRes,
        // "0.00" selects zeroRes.
        val amount = value?.toString()?.trim()?.toBigDecimalOrNull()
        text = when {
            amount == null -> context.getString(R.string.customer_balance_direction_input_help)
            amount > BigDecimal.ZERO -> context.getString(kind.positiveRes)
            amount < BigDecimal.ZERO -> context.getString(kind.negativeRes)
            else -> context.getString(kind.zeroRes)
        }
    }
}
