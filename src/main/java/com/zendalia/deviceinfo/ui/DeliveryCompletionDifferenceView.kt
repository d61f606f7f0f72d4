/*
 * Builds a vertical panel that shows how the returned empty boxes and the payment amount differ
 * from their computed values. It also holds a remark field and shows the final amount receivable.
 * All views are created once in the constructor: two difference cards, a remark header, quick
 * remarks, the caller's EditText, a divider and a receivable row. bind refreshes every text and
 * shows a card's decision buttons only when the evaluation asks for that decision.
 * bindPersonalRemarks fills the quick remarks separately, and root is the view the caller
 * attaches.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.math.BigDecimal

internal class DeliveryCompletionDifferenceView(
    private val context: Context,
    private val emptyDecision: CustomerDeliveryDecisionButtons,
    private val amountDecision: CustomerDeliveryDecisionButtons,
    remark: EditText,
) {
    /**
     * Difference labels use the warning colour at 14sp, while the detail lines below them are
     * smaller secondary text.
     */
    private val emptyDifference = label(14f, R.color.delivery_completion_warning)
    private val amountDifference = label(14f, R.color.delivery_completion_warning)
    private val emptyDetail = label(11f, R.color.secondary_text)
    private val amountDetail = label(11f, R.color.secondary_text)
    private val receivable = label(13f, R.color.primary_text)

    val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * The quick remarks get the same EditText that init adds directly below them.
     */
    private val quickRemarks = PersonalCommonRemarkQuickInputs(context, remark)

    init {
        root.addView(
            card("空箱差额", emptyDifference, emptyDetail, emptyDecision.root),
            full().apply { topMargin = dp(context, 18) },
        )
        root.addView(
            card("金额差额", amountDifference, amountDetail, amountDecision.root),
            full().apply { topMargin = dp(context, 12) },
        )
        root.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label(13f, R.color.primary_text).apply { text = "补充说明" }, LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            ))
            addView(label(11f, R.color.secondary_text).apply { text = "选填" })
        }, full().apply { topMargin = dp(context, 16) })
        // The caller's EditText is restyled and forced visible here, whatever its earlier
        // visibility, and it keeps the tag "delivery.remark".
        remark.apply {
            visibility = View.VISIBLE
            textSize = 13f
            hint = "填写本次差额说明"
            tag = "delivery.remark"
        }
        root.addView(quickRemarks, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(context, 6) })
        // The remark box has a fixed 48dp height, not wrap_content.
        root.addView(remark, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(context, 48),
        ).apply { topMargin = dp(context, 7) })
        root.addView(View(context).apply {
            setBackgroundColor(context.getColor(R.color.page_section_divider))
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(context, 1),
        ).apply { topMargin = dp(context, 18) })
        // The receivable row is fixed at 44dp, and its weighted caption pushes the amount to the
        // right edge.
        root.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label(12f, R.color.secondary_text).apply { text = "本次应收" }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(receivable)
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(context, 44),
        ))
    }

    fun bindPersonalRemarks(remarks: List<String>) {
        quickRemarks.bind(remarks)
    }

    fun bind(value: CustomerDeliveryCompletionEvaluation) {
        // The sign gives the direction: -2 shows "少回 2 个" (the value is negated so it reads
        // positive), 3 shows "多回 3 个", and 0 shows "无差额".
        emptyDifference.text = when {
            value.returnedEmptyBoxesDifference < 0 ->
                "少回 ${-value.returnedEmptyBoxesDifference} 个"
            value.returnedEmptyBoxesDifference > 0 ->
                "多回 ${value.returnedEmptyBoxesDifference} 个"
            else -> "无差额"
        }
        emptyDetail.text = "应回 ${value.automaticReturnedEmptyBoxes} 个，本次收回 ${value.returnedEmptyBoxes} 个"
        amountDifference.text = when {
            // BigDecimal comparison uses compareTo, which ignores scale, so 0.00 counts as no
            // difference; -12.5 takes the first branch and shows 12.50 through abs and money.
            value.paymentAmountDifference < BigDecimal.ZERO ->
                "应收减少 ¥${money(value.paymentAmountDifference.abs())}"
            value.paymentAmountDifference > BigDecimal.ZERO ->
                "应收增加 ¥${money(value.paymentAmountDifference)}"
            else -> "无差额"
        }
        amountDetail.text = "计算 ¥${money(value.suggestedPaymentAmount)}，本次应收 ¥${money(value.paymentAmount)}"
        // GONE removes the decision buttons from layout, so the card shrinks when no decision is
        // needed.
        emptyDecision.root.visibility = if (value.requiresEmptyBoxDecision) View.VISIBLE else View.GONE
        amountDecision.root.visibility = if (value.requiresAmountDecision) View.VISIBLE else View.GONE
        receivable.text = "¥${money(value.paymentAmount)}"
    }

    /**
     * Each card puts the bold title and the difference text on one row, with the weighted title
     * pushing the difference to the right, then the detail line, then the decision view.
     */
    private fun card(
        title: String,
        difference: TextView,
        detail: TextView,
        decisions: View,
    ) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(context, 13), dp(context, 12), dp(context, 13), dp(context, 13))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 12, R.color.delivery_card_border)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label(14f, R.color.primary_text).apply { text = title; setTypeface(typeface, Typeface.BOLD) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(difference)
        })
        addView(detail, full().apply { topMargin = dp(context, 6); bottomMargin = dp(context, 3) })
        addView(decisions)
    }

    private fun label(size: Float, color: Int) = TextView(context).apply {
        textSize = size
        setTextColor(context.getColor(color))
        setTypeface(typeface, Typeface.NORMAL)
    }

    /**
     * The amount must have at most two decimal places: 1.5 becomes "1.50", but 1.234 throws
     * ArithmeticException because setScale is given no rounding mode.
     */
    private fun money(amount: BigDecimal) =
        amount.setScale(2).toPlainString()

    private fun full() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    )
}
