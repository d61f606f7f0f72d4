/*
 * Builds one entry in a customer's purchase history from a single activity payload. A cancellation
 * card takes precedence: only when it is absent is the receipt card shown, together with an
 * optional advance-payment line and a time-and-operator footer. When neither card is present, the
 * row holds no children and only its tag and content description are set. Opening the receipt's
 * details shows one of two overlays, and whichever was opened last is dismissed when the row
 * leaves the window.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.CustomerPurchaseActivityPayload
import com.zendalia.deviceinfo.data.toStorePurchaseReceipt
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal class ManagedPurchaseHistoryCard(
    context: Context,
    private val item: CustomerPurchaseActivityPayload,
    private val onVisibility: (Boolean) -> Unit = {},
) : LinearLayout(context) {
    // Each showDetails call replaces these references, so onDetachedFromWindow only dismisses the
    // overlay opened most recently.
    private var preview: ManagedDeliveryProfilePanels? = null
    private var receipt: PurchaseCompletedReceiptDetailSheet? = null

    init {
        orientation = VERTICAL
        tag = "customer-purchase-cycle-${item.id}"
        // addView returns Unit, so this let never yields null and the receipt branch runs only
        // when cancellationCard is null.
        item.cancellationCard?.let { cancellation ->
            addView(
                PurchaseCompletedCancellationItem(context).apply {
                    // The second flag is true only for the CANCELLED_RECEIPT status, and false for
                    // any other status that still carries a cancellation card.
                    bindSummary(cancellation, item.cycleStatus == "CANCELLED_RECEIPT")
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
            )
        } ?: item.receiptCard?.let { receiptCard ->
            addView(
                PurchaseCompletedReceiptItem(context).apply {
                    bindCycle(
                        card = receiptCard,
                        received = item.cycleStatus == "RECEIVED",
                        released = item.stages.any { it.kind == "RELEASED" },
                        onOpenDetails = ::showDetails,
                    )
                    // The first RELEASED stage with an amount above zero counts as the advance:
                    // stages with amounts "0" and "50.00" yield the second, and with no positive
                    // amount there is no advance line.
                    val advance = item.stages.firstOrNull {
                        it.kind == "RELEASED" && it.paymentAmount.toBigDecimal().signum() > 0
                    }
                    // The advance line appears only while the receipt is still pending.
                    if (item.cycleStatus == "PENDING_RECEIPT" && advance != null) {
                        addView(
                            TextView(context).apply {
                                val amount = formatCustomerEditDecimal(
                                    advance.paymentAmount.toBigDecimal(),
                                )
                                // Any payment status not listed here, including an unknown one,
                                // falls back to the generic pending label.
                                val displayStatus = when (advance.paymentStatus) {
                                    "SUCCEEDED", "SETTLED" -> "已预付"
                                    "FAILED" -> "未付款"
                                    "CASH_PENDING" -> "待确认现金"
                                    else -> "待处理"
                                }
                                text = "预付 ¥$amount · $displayStatus"
                                textSize = 12f
                                setTextColor(context.getColor(R.color.message_warning))
                            },
                            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                                topMargin = dp(context, 8)
                            },
                        )
                    }
                    addView(
                        TextView(context).apply {
                            // The time is always shown in the Asia/Shanghai zone, whatever the
                            // device zone; a value that is not an ISO-8601 instant makes
                            // Instant.parse throw during construction.
                            val timestamp = Instant.parse(item.at)
                                .atZone(ZoneId.of("Asia/Shanghai"))
                                .format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm", Locale.SIMPLIFIED_CHINESE))
                            text = "$timestamp · ${item.operatorName}"
                            textSize = 11f
                            setTextColor(context.getColor(R.color.secondary_text))
                            gravity = Gravity.END
                        },
                        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                            topMargin = dp(context, 8)
                        },
                    )
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
            )
        }
        // Accessibility text uses the raw cycleStatus code, except that the cancelled status gets
        // a readable label.
        contentDescription = "进货流程 ${item.id} ${
            if (item.cycleStatus == "CANCELLED_RECEIPT") "取消收货" else item.cycleStatus
        }"
    }

    // Passed to the receipt item as its open-details callback, so it runs only on the receipt
    // path.
    private fun showDetails() {
        val detail = item.receiptDetail
        if (detail != null) {
            // A conversion that throws is caught, a toast is shown, and no sheet opens; receipt
            // keeps any earlier sheet.
            val canonical = runCatching { detail.toStorePurchaseReceipt() }
            canonical.onSuccess { receipt = PurchaseCompletedReceiptDetailSheet(context, onVisibility).apply { showSheet(it, "Asia/Shanghai") } }
            if (canonical.isFailure) {
                Toast.makeText(context, "进货详情读取失败，请重新打开资料页", Toast.LENGTH_LONG).show()
            }
        } else {
            // Without receiptDetail, the stage timeline for the customer is shown instead of a
            // receipt sheet.
            preview = ManagedDeliveryProfilePanels(context, onVisibility).apply {
                cycle(item.customerName, item.stages)
            }
        }
    }

    // Overlays are dismissed before super so neither outlives the card that opened it.
    override fun onDetachedFromWindow() {
        preview?.dismiss()
        receipt?.dismiss()
        super.onDetachedFromWindow()
    }
}
