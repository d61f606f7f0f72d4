/*
 * Builds one read-only history card for a completed customer delivery from the item's result and
 * the task's assigned employee. create adds rows from top to bottom in a fixed order. First comes
 * a header with the delivery time and the payment toggle, then an optional deposit note, then a
 * three-column row of box counts and the receivable amount. A divider follows, then the employee
 * and payment-method footer, an optional difference summary, and finally the payment detail. The
 * toggle and the detail both come from one DeliveryHistoryPaymentViews instance built from the
 * result. The rows carry string tags so they can be found by tag.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerDeliveryWorkItemData
import com.zendalia.deviceinfo.data.collectionDescription

import java.math.BigDecimal
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The card container comes from createCard, so its background and styling belong to the caller;
 * this class replaces only its padding and appends children.
 */
internal class DeliveryCustomerHistoryCardBuilder(
    private val context: Context,
    private val createCard: () -> LinearLayout
) {
    fun create(item: CustomerDeliveryWorkItemData): LinearLayout {
        // Only finished deliveries can be shown: an item with a null result throws
        // IllegalArgumentException here, before any view is built.
        val result = requireNotNull(item.result) { "送货历史必须包含完成结果" }
        val payments = DeliveryHistoryPaymentViews(context, DeliveryHistoryPaymentSummary.from(result))
        val card = createCard().apply {
            // Sets 16dp padding on the top and sides but only 6dp at the bottom, replacing any
            // padding createCard applied.
            setPadding(dp(CARD_PADDING_DP), dp(CARD_PADDING_DP), dp(CARD_PADDING_DP), dp(HISTORY_CARD_BOTTOM_PADDING_DP))
        }
        card.addView(
            LinearLayout(card.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The date has zero width and weight 1, so it takes all the space the toggle
                // leaves and pushes the toggle to the right edge.
                addView(
                    TextView(context).apply {
                        tag = "history.date"
                        // The delivery instant is converted to the device's default time zone
                        // before formatting, so the shown clock time depends on the device's zone
                        // setting.
                        text = HISTORY_TIME_FORMATTER.format(result.deliveredAt.atZone(ZoneId.systemDefault()))
                        textSize = 16f
                        setTextColor(context.getColor(R.color.primary_text))
                        setTypeface(typeface, Typeface.BOLD)
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(payments.toggle)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        // Deposit figures are read only from the first collection; any later collections do not
        // affect the deposit note.
        val depositCollection = result.collections.firstOrNull()
        // The original deposit is the first collection's non-blank deposit amount. The fallback to
        // result.depositAmount applies only when there are no collections at all. A collection
        // whose amount is null or blank yields null, because the elvis branch tests
        // depositCollection, not the amount. For example, no collections and a result deposit of
        // 50 gives 50, while one collection with amount "" gives null. A non-numeric string makes
        // the BigDecimal constructor throw NumberFormatException.
        val originalDepositAmount = depositCollection?.depositAmount
            ?.takeIf { it.isNotBlank() }
            ?.let(::BigDecimal)
            ?: if (depositCollection == null) result.depositAmount else null
        // A missing collection and a null deduction amount are both treated as zero deducted.
        val deductedDepositAmount = depositCollection?.depositDeductionAmount
            ?.let(::BigDecimal)
            ?: BigDecimal.ZERO
        // The status comes from the same source as the amounts: the first collection when there is
        // one, otherwise the overall payment status.
        val depositReductionStatus = depositCollection?.status ?: result.paymentStatus
        val depositDescription = deliveryDepositDescription(
            deposit = originalDepositAmount,
            deduction = deductedDepositAmount,
            status = depositReductionStatus
        )
        // An empty description adds no note view, so the statistics row sits directly under the
        // header.
        if (depositDescription.isNotEmpty()) {
            card.addView(
                TextView(card.context).apply {
                    tag = "history.deposit.note"
                    text = depositDescription
                    textSize = 12f
                    setTextColor(context.getColor(R.color.secondary_text))
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = card.dp(6) }
            )
        }
        // Both box counts use the same format resource; the receivable is the result's payment
        // amount passed through toMoneyText and then formatted.
        card.addView(
            createHistoryStatisticsRow(
                deliveredBoxes = card.context.getString(R.string.delivery_customer_history_boxes_value, result.deliveredBoxes),
                returnedBoxes = card.context.getString(R.string.delivery_customer_history_boxes_value, result.returnedEmptyBoxes),
                receivable = card.context.getString(
                    R.string.delivery_customer_history_money_value,
                    result.paymentAmount.toMoneyText()
                )
            ),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = card.dp(14)
                bottomMargin = card.dp(14)
            }
        )
        // A full-width 1dp line that separates the statistics from the footer.
        addDivider(card)
        // The payment method shown is result.paymentMethodName when there are no collections;
        // otherwise it is the description built from all collections.
        card.addView(
            createHistoryFooterRow(
                employeeName = item.task.assignedEmployeeName,
                paymentMethod = if (result.collections.isEmpty()) {
                    result.paymentMethodName
                } else {
                    result.collections.collectionDescription()
                }
            ),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = card.dp(8)
                bottomMargin = card.dp(8)
            }
        )
        // When this builder returns null, no summary view is added and the payment detail follows
        // the footer directly.
        createDeliveryDifferenceDecisionView(
            context = card.context,
            emptyBoxDifference = result.emptyBoxDifference,
            amountDifference = result.amountDifference,
            emptyBoxHandling = result.emptyBoxHandling,
            emptyBoxRemark = result.emptyBoxRemark,
            amountHandling = result.amountHandling,
            amountRemark = result.amountRemark
        )?.let { summary ->
            card.addView(
                summary,
                withTopMargin(matchWidthWrapHeightParams(), card.dp(7))
            )
        }
        // The payment detail is always the last child, appended after its toggle was placed in the
        // header.
        card.addView(
            payments.detail,
            withTopMargin(matchWidthWrapHeightParams(), card.dp(10))
        )
        return card
    }

    private fun createHistoryFooterRow(employeeName: String, paymentMethod: String): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                createHistoryFooterText(
                    labelRes = R.string.delivery_customer_history_employee,
                    value = employeeName,
                    textGravity = Gravity.CENTER_VERTICAL or Gravity.START
                ),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            addView(
                createHistoryFooterText(
                    labelRes = R.string.delivery_customer_history_payment_method,
                    value = paymentMethod,
                    textGravity = Gravity.CENTER_VERTICAL or Gravity.START
                ),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(5) }
            )
        }

    private fun createHistoryFooterText(labelRes: Int, value: String, textGravity: Int): TextView {
        val label = context.getString(labelRes)
        // A blank or whitespace-only value shows the unset placeholder. Trimming also keeps
        // safeValue's length equal to the text at the end of content, which the span offsets rely
        // on.
        val safeValue = value.trim().ifBlank {
            context.getString(R.string.delivery_customer_detail_unset)
        }
        val content = context.getString(R.string.delivery_customer_history_inline_value, label, safeValue)
        val styledContent = SpannableString(content).apply {
            // The value is rendered at the end of the formatted text
            val valueStart = length - safeValue.length
            // For example, if content is 20 characters long and ends with a 4-character value, the
            // span runs from 16 to 20. Only the value gets the primary colour and bold style; the
            // label keeps the TextView's secondary colour.
            setSpan(
                ForegroundColorSpan(context.getColor(R.color.primary_text)),
                valueStart,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(StyleSpan(Typeface.BOLD), valueStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return TextView(context).apply {
            text = styledContent
            textSize = 13f
            gravity = textGravity
            // The tag is chosen by comparing the label resource, so any label other than the
            // employee label gets the payment-method tag.
            tag = if (labelRes == R.string.delivery_customer_history_employee) {
                "history.employee"
            } else {
                "history.payment.method"
            }
            // There is no line cap, so long values wrap in full instead of being cut off.
            maxLines = Int.MAX_VALUE
            setTextColor(context.getColor(R.color.secondary_text))
        }
    }

    private fun createHistoryStatisticsRow(
        deliveredBoxes: String,
        returnedBoxes: String,
        receivable: String
    ): LinearLayout = LinearLayout(context).apply {
        // Three equal columns, each with zero width and weight 1, separated by vertical dividers
        // 1dp wide and 42dp tall.
        orientation = LinearLayout.HORIZONTAL
        addView(
            createHistoryStatistic(R.string.delivery_customer_history_delivered_boxes, deliveredBoxes),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        addView(createVerticalDivider(), LinearLayout.LayoutParams(dp(1), dp(42)))
        addView(
            createHistoryStatistic(R.string.delivery_customer_history_returned_boxes, returnedBoxes),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        addView(createVerticalDivider(), LinearLayout.LayoutParams(dp(1), dp(42)))
        addView(
            createHistoryStatistic(R.string.delivery_customer_history_receivable, receivable),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
    }

    /**
     * Each statistic is a centred secondary-colour label above a bold, centred primary-colour
     * value.
     */
    private fun createHistoryStatistic(labelRes: Int, value: String): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(
            TextView(context).apply {
                text = context.getString(labelRes)
                textSize = 12f
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.secondary_text))
            }
        )
        addView(
            TextView(context).apply {
                text = value
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.primary_text))
                setTypeface(typeface, Typeface.BOLD)
            }
        )
    }

    private fun addDivider(container: LinearLayout) {
        container.addView(
            View(container.context).apply {
                setBackgroundColor(container.context.getColor(R.color.delivery_card_border))
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, container.dp(1))
        )
    }

    private fun createVerticalDivider(): View = View(context).apply {
        setBackgroundColor(context.getColor(R.color.delivery_card_border))
    }

    /**
     * Converts through the builder's context; where the card's own context is needed, the code
     * calls card.dp instead.
     */
    private fun dp(value: Int): Int = context.dp(value)

    private companion object {
        private const val CARD_PADDING_DP = 16
        private const val HISTORY_CARD_BOTTOM_PADDING_DP = 6

        // The pattern has an unpadded month and day and a 24-hour clock, and it uses the default
        // locale.
        private val HISTORY_TIME_FORMATTER = DateTimeFormatter.ofPattern(
            "yyyy年M月d日 HH:mm"
        )
    }
}
