/*
 * Builds a warm-tinted panel that shows how a delivery's empty-box difference and amount
 * difference were handled, with an optional shared remark line below.
 * createDeliveryDifferenceDecisionView turns handling codes into label resources, formats both
 * differences with inverted signs and merges the remarks of the shown sides. It then hands
 * everything to createBusinessDifferenceDecisionView, which returns null when neither label
 * exists. Otherwise it stacks a reason row and the remark line. The reason row places one or two
 * text cells side by side, split evenly or by natural text width when fitReasonColumns is set.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.Layout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.math.BigDecimal

/**
 * Unknown or null codes, including "LEDGER", give null, so no amount cell is shown for them.
 */
private fun amountHandlingLabel(amountHandling: String?): Int? =
    when (amountHandling) {
        "BREAKAGE" -> R.string.delivery_payment_amount_breakage
        "RETURN_REFUND" -> R.string.delivery_payment_amount_return_refund
        "OTHER" -> R.string.delivery_payment_amount_other
        else -> null
    }

/**
 * Parts are trimmed, blanks dropped and duplicates collapsed, then joined with a full-width
 * semicolon in completion, empty-box, amount order; for example (" A", "A", "") gives "A", and
 * all-blank input gives an empty string.
 */
fun sharedDeliveryDifferenceRemark(
    emptyBoxRemark: String,
    amountRemark: String,
    completionRemark: String = ""
): String = listOf(completionRemark, emptyBoxRemark, amountRemark)
    .map(String::trim)
    .filter(String::isNotEmpty)
    .distinct()
    .joinToString("；")

/**
 * The sign is inverted for display: 3 becomes "-3" and -2 becomes "+2". Removing the minus from
 * the text, rather than negating the Long, also works for Long.MIN_VALUE.
 */
fun formatSignedDeliveryBoxDifference(value: Long): String = when {
    value > 0L -> "-$value"
    value < 0L -> "+${value.toString().removePrefix("-")}"
    else -> "0"
}

/**
 * The sign is inverted, as for boxes: -5 is negated to 5 and gets a "+" prefix, while 5 becomes -5
 * and keeps the sign from toMoneyText. Zero gets no "+".
 */
fun formatSignedDeliveryAmountDifference(value: BigDecimal): String {
    val inverse = value.negate()
    val text = inverse.toMoneyText()
    return if (inverse.signum() > 0) "+$text" else text
}

fun createDeliveryDifferenceDecisionView(
    context: Context,
    emptyBoxDifference: Long,
    amountDifference: BigDecimal,
    emptyBoxHandling: String?,
    emptyBoxRemark: String,
    amountHandling: String?,
    amountRemark: String,
    showLedgerDifferences: Boolean = false,
    fitReasonColumns: Boolean = false
): LinearLayout? {
    // "IGNORE" always yields a label. "LEDGER" yields one only when ledger differences are shown
    // and the difference is non-zero. Any other code means no empty-box cell.
    val emptyLabel = when {
        emptyBoxHandling == "IGNORE" -> R.string.delivery_payment_empty_box_ignored
        showLedgerDifferences && emptyBoxDifference != 0L &&
            emptyBoxHandling == "LEDGER" -> R.string.delivery_payment_empty_box_ledger

        else -> null
    }
    // A "LEDGER" amount needs the flag and a non-zero difference. Otherwise it falls through to
    // amountHandlingLabel, which returns null for "LEDGER".
    val amountLabel = when {
        showLedgerDifferences &&
            amountDifference.signum() != 0 &&
            amountHandling == "LEDGER" -> R.string.delivery_payment_amount_ledger

        else -> amountHandlingLabel(amountHandling)
    }
    // Returning here skips the formatting work; createBusinessDifferenceDecisionView repeats the
    // same null check.
    if (emptyLabel == null && amountLabel == null) return null
    // A remark is passed on only for a side that has a label, so a hidden side's remark never
    // appears; the completion remark keeps its empty default.
    return createBusinessDifferenceDecisionView(
        context,
        emptyLabel,
        formatSignedDeliveryBoxDifference(emptyBoxDifference),
        amountLabel,
        formatSignedDeliveryAmountDifference(amountDifference),
        sharedDeliveryDifferenceRemark(
            if (emptyLabel != null) emptyBoxRemark else "",
            if (amountLabel != null) amountRemark else ""
        ),
        fitReasonColumns
    )
}

/**
 * Takes labels and already-formatted difference text, so callers can build the panel without the
 * delivery handling rules.
 */
fun createBusinessDifferenceDecisionView(
    context: Context,
    emptyBoxLabel: Int?,
    emptyBoxDifference: String,
    amountLabel: Int?,
    amountDifference: String,
    sharedRemark: String,
    fitReasonColumns: Boolean = false
): LinearLayout? {
    if (emptyBoxLabel == null && amountLabel == null) return null
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.delivery_remark_warning_background,
            9
        )
        // The reason row always comes first; the remark, when present, goes below it in the same
        // tinted surface.
        addView(
            createDifferenceReasonRow(
                context, emptyBoxLabel, emptyBoxDifference, amountLabel,
                amountDifference, fitReasonColumns
            ),
            matchWidthWrapHeightParams()
        )
        if (sharedRemark.isNotEmpty()) {
            addView(
                createSharedDifferenceRemark(context, sharedRemark),
                matchWidthWrapHeightParams()
            )
        }
    }
}

/**
 * Each non-null label becomes one cell, with a divider only between two cells.
 */
private fun createDifferenceReasonRow(
    context: Context,
    emptyBoxLabel: Int?,
    emptyBoxDifference: String,
    amountLabel: Int?,
    amountDifference: String,
    fitReasonColumns: Boolean
): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    // Baseline alignment is off, so cells are placed by their layout params instead of being
    // shifted to line up text baselines.
    isBaselineAligned = false
    val hasBothLabels = emptyBoxLabel != null && amountLabel != null
    if (emptyBoxLabel != null) {
        // Natural width is measured after the text is set, because reasonNaturalWidth reads the
        // cell's current text and padding.
        val emptyText = differenceDecisionText(context, emptyBoxLabel, emptyBoxDifference)
        addView(
            emptyText,
            differenceReasonLayoutParams(
                hasBothLabels,
                if (fitReasonColumns) emptyText.reasonNaturalWidth() else 1f
            )
        )
    }
    if (hasBothLabels) {
        addView(
            createDifferenceReasonDivider(context).also {
                // The divider gets a tag only in fit mode, so only those panels can be found by
                // that tag.
                if (fitReasonColumns) {
                    it.tag = "delivery.closing.customer.difference.divider"
                }
            }
        )
    }
    if (amountLabel != null) {
        val amountText = differenceDecisionText(context, amountLabel, amountDifference)
        addView(
            amountText,
            differenceReasonLayoutParams(
                hasBothLabels,
                if (fitReasonColumns) amountText.reasonNaturalWidth() else 1f
            )
        )
    }
}

private fun differenceDecisionText(
    context: Context,
    labelRes: Int,
    difference: String
): TextView = TextView(context).apply {
    // The label resource is a format string that receives the signed difference as its argument.
    text = context.getString(labelRes, difference)
    textSize = 12.5f
    gravity = Gravity.CENTER_VERTICAL or Gravity.START
    setLineSpacing(0f, 1.12f)
    setTextColor(context.getColor(R.color.primary_text))
    // The small bottom padding and the remark's zero top padding keep the two lines close
    // together.
    setPadding(dp(9), dp(6), dp(9), dp(2))
}

/**
 * Returns the single-line text width plus horizontal padding, for example 80 + 18 + 18 = 116 px.
 * The floor of 1 keeps the layout weight positive.
 */
private fun TextView.reasonNaturalWidth(): Float {
    val textWidth = Layout.getDesiredWidth(text, paint)
    return (textWidth + paddingLeft + paddingRight).coerceAtLeast(1f)
}

private fun differenceReasonLayoutParams(
    hasBothLabels: Boolean,
    fitWidth: Float
): LinearLayout.LayoutParams = if (hasBothLabels) {
    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, fitWidth)
} else {
    LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
}

private fun createDifferenceReasonDivider(context: Context): View =
    View(context).apply {
        setBackgroundColor(context.getColor(R.color.message_warning_border))
        // A 1dp line whose MATCH_PARENT height follows the row's height, inset 6dp at top and
        // bottom.
        layoutParams = LinearLayout.LayoutParams(dp(1),
            ViewGroup.LayoutParams.MATCH_PARENT).apply {
            topMargin = dp(6)
            bottomMargin = dp(6)
        }
    }

private fun createSharedDifferenceRemark(context: Context, remark: String): TextView =
    TextView(context).apply {
        // The remark is inserted into a format string rather than shown as raw text.
        text = context.getString(R.string.delivery_payment_difference_remark, remark)
        textSize = 12.5f
        setLineSpacing(0f, 1.12f)
        setTextColor(context.getColor(R.color.primary_text))
        setPadding(dp(9), 0, dp(9), dp(6))
    }
