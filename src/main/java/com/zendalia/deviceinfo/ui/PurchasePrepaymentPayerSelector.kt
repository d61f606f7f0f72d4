/*
 * Builds a horizontal row of equal-width text buttons, one per prepayment payer, that reports taps
 * through a callback and does not store the choice. The caller must call bind after construction
 * and after each selection to mark the chosen payer and set the enabled state, colors and
 * backgrounds.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

class PurchasePrepaymentPayerSelector(
    context: Context,
    private val onSelected: (PurchasePrepaymentPayer) -> Unit
) : LinearLayout(context) {
    /**
     * Keyed by payer so that bind can compare each button's payer with the selected one.
     */
    private val buttons = linkedMapOf<PurchasePrepaymentPayer, TextView>()

    init {
        orientation = HORIZONTAL
        tag = "purchase.release.payer"
        PurchasePrepaymentPayer.entries.forEachIndexed { index, payer ->
            val button = TextView(context).apply {
                setText(payer.labelRes)
                tag = "purchase.release.payer.${payer.name}"
                textSize = 13f
                gravity = Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                setTextIsSelectable(false)
                isLongClickable = false
                isClickable = true
                isFocusable = true
                // A tap only reports the payer, and the highlight changes only when the caller
                // calls bind again.
                setOnClickListener { if (isEnabled) onSelected(payer) }
            }
            buttons[payer] = button
            addView(
                button,
                LayoutParams(0, dp(context, 44), 1f).apply {
                    // Width 0 with weight 1 splits the row equally, and the 6dp gap goes before
                    // every button except the first.
                    if (index > 0) marginStart = dp(context, 6)
                }
            )
        }
    }

    fun bind(selected: PurchasePrepaymentPayer, enabled: Boolean) {
        buttons.forEach { (payer, button) ->
            button.isSelected = payer == selected
            button.isEnabled = enabled
            button.setTextColor(
                context.getColor(
                    if (button.isSelected) R.color.card_background else R.color.primary_text
                )
            )
            button.background = DialogVisualStyle.createActionBackground(
                context,
                R.color.accent,
                primary = button.isSelected,
                cornerRadiusDp = 10
            )
        }
    }
}
