/*
 * One difference decision on the receipt review step: a title, a line describing the difference,
 * and a choice between putting it on the customer's ledger (LEDGER) or letting it go (IGNORE).
 * The receipt sheet reads the choice with selection and hears every change through onChanged.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

internal class ReceiptDecisionViews private constructor(
    context: Context,
    @StringRes titleRes: Int,
    private val onChanged: () -> Unit,
) {
    private val description = TextView(context).apply {
        textSize = 13f
        setTextColor(context.getColor(R.color.message_warning))
    }
    private val choices = listOf(
        PURCHASE_RECEIPT_LEDGER to R.string.purchase_receipt_record_ledger,
        PURCHASE_RECEIPT_IGNORE to R.string.purchase_receipt_ignore_ledger,
    ).map { (value, labelRes) ->
        RadioButton(context).apply {
            id = View.generateViewId()
            tag = value
            setText(labelRes)
            textSize = 14f
            minHeight = context.dp(44)
            setTextColor(context.getColor(R.color.primary_text))
        }
    }
    private val group = RadioGroup(context).apply {
        orientation = RadioGroup.HORIZONTAL
        choices.forEach { addView(it, RadioGroup.LayoutParams(0, context.dp(46), 1f)) }
        setOnCheckedChangeListener { _, _ -> onChanged() }
    }
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        tag = "purchase.receipt.decision.${context.resources.getResourceEntryName(titleRes)}"
        addView(TextView(context).apply {
            setText(titleRes)
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        })
        addView(description, matchWidthWrapHeightParams().withTopMargin(context.dp(3)))
        addView(group, matchWidthWrapHeightParams().withTopMargin(context.dp(4)))
    }

    fun bindDescription(value: String) {
        description.text = value
    }

    /** LEDGER or IGNORE, or null while nothing is chosen. */
    fun selection(): String? = choices.firstOrNull { it.isChecked }?.tag as? String

    /** Checks the stored handling; a missing or unknown value leaves nothing chosen. */
    fun restore(handling: String?) {
        val choice = choices.firstOrNull { it.tag == handling }
        if (choice != null) group.check(choice.id) else group.clearCheck()
    }

    fun resetToLedger() = restore(PURCHASE_RECEIPT_LEDGER)

    fun setEnabled(enabled: Boolean) {
        choices.forEach { it.isEnabled = enabled }
    }

    companion object {
        fun create(context: Context, @StringRes titleRes: Int, onChanged: () -> Unit) =
            ReceiptDecisionViews(context, titleRes, onChanged)
    }
}
