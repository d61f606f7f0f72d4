/*
 * A bottom sheet with one completed purchase receipt: the customer and applicant, then four tinted
 * sections for the boxes (released empties, received goods, returned empties, unit price and goods
 * amount), the differences and how they were handled, the payment, and the prepayment. Times are
 * shown in the given business timezone. The host is told the sheet covers the bottom safe area
 * when it opens, and that it no longer does when it closes.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StorePurchaseReceipt
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class PurchaseCompletedReceiptDetailSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
) : Dialog(context) {
    private val title = text("", 18f, R.color.primary_text, bold = true)
    private val sections = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), 0, dp(16), dp(24))
    }
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        isClickable = true
        background = BusinessVisualStyle.createBottomSheetBackground(context, 14)
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(12), dp(6), dp(8))
                addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(
                    ImageView(context).apply {
                        setImageResource(R.drawable.ic_completed_detail_close)
                        setPadding(dp(12), dp(12), dp(12), dp(12))
                        contentDescription = context.getString(R.string.action_cancel)
                        background = context.resolveBorderlessSelectableBackground()
                        setOnClickListener { dismiss() }
                    },
                    LinearLayout.LayoutParams(dp(48), dp(48))
                )
            }
        )
        addView(
            ScrollView(context).apply { addView(sections) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        )
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(
            FrameLayout(context).apply {
                setOnClickListener { dismiss() }
                addView(
                    panel,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
                )
            }
        )
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setOnDismissListener { onBottomSafeAreaVisibilityChanged(false) }
    }

    fun showSheet(receipt: StorePurchaseReceipt, timezone: String = ZoneId.systemDefault().id) {
        val zone = runCatching { ZoneId.of(timezone) }.getOrDefault(ZoneId.systemDefault())
        title.text = receipt.customerName
        sections.removeAllViews()
        sections.addView(
            text("申请人：${receipt.applicantName} · ${time(receipt.createdAt, zone)}", 12f, R.color.secondary_text),
            matchWidthWrapHeightParams()
        )
        sections.addView(
            section(
                "货箱",
                R.color.purchase_completed_detail_boxes_title,
                R.color.purchase_completed_detail_boxes_background,
                R.color.purchase_completed_detail_boxes_border,
                listOf(
                    "放出空箱" to "${receipt.releasedEmptyBoxes} 个",
                    "收货箱数" to "${receipt.receivedBoxes} 箱",
                    "退回空箱" to "${receipt.returnedEmptyBoxes} 个",
                    "单价" to "${money(receipt.unitPrice)}/箱",
                    "货款" to money(receipt.goodsAmount),
                )
            ),
            matchWidthWrapHeightParams().withTopMargin(dp(10))
        )
        createDeliveryDifferenceDecisionView(
            context = context,
            emptyBoxDifference = receipt.emptyBoxDifference,
            amountDifference = receipt.amountDifference,
            emptyBoxHandling = receipt.emptyBoxHandling,
            emptyBoxRemark = receipt.emptyBoxRemark,
            amountHandling = receipt.amountHandling,
            amountRemark = receipt.amountRemark,
        )?.let { decisions ->
            sections.addView(
                section(
                    "差额",
                    R.color.purchase_completed_detail_difference_title,
                    R.color.purchase_completed_detail_difference_background,
                    R.color.purchase_completed_detail_difference_border,
                    emptyList()
                ).apply { addView(decisions, matchWidthWrapHeightParams().withTopMargin(dp(6))) },
                matchWidthWrapHeightParams().withTopMargin(dp(10))
            )
        }
        val payment = receipt.paymentDetail
        sections.addView(
            section(
                "付款",
                R.color.purchase_completed_detail_payment_title,
                R.color.purchase_completed_detail_payment_background,
                R.color.purchase_completed_detail_payment_border,
                buildList {
                    add("付款金额" to money(payment.amount))
                    add("付款方式" to methodLabel(payment.method))
                    add("付款状态" to paymentStatusLabel(payment.status))
                    payment.operatorName?.takeIf { it.isNotBlank() }?.let { add("操作人" to it) }
                    payment.operatedAt?.let { add("操作时间" to time(it, zone)) }
                    if (receipt.netDepositAmount.signum() != 0) add("押金" to money(receipt.netDepositAmount))
                }
            ),
            matchWidthWrapHeightParams().withTopMargin(dp(10))
        )
        val prepayment = receipt.prepaymentDetail
        if (prepayment.requestedAmount.signum() != 0 || prepayment.appliedAmount.signum() != 0) {
            sections.addView(
                section(
                    "预付款",
                    R.color.purchase_completed_detail_prepayment_title,
                    R.color.purchase_completed_detail_prepayment_background,
                    R.color.purchase_completed_detail_prepayment_border,
                    buildList {
                        add("申请金额" to money(prepayment.requestedAmount))
                        add("抵扣金额" to money(prepayment.appliedAmount))
                        add("付款方式" to methodLabel(prepayment.method))
                        add("状态" to paymentStatusLabel(prepayment.status))
                        prepayment.requestedByName?.takeIf { it.isNotBlank() }?.let { name ->
                            add("申请" to listOfNotNull(name, prepayment.requestedAt?.let { time(it, zone) }).joinToString(" · "))
                        }
                        prepayment.handledByName?.takeIf { it.isNotBlank() }?.let { name ->
                            add("处理" to listOfNotNull(name, prepayment.handledAt?.let { time(it, zone) }).joinToString(" · "))
                        }
                    }
                ),
                matchWidthWrapHeightParams().withTopMargin(dp(10))
            )
        }
        if (receipt.customerRemark.isNotBlank()) {
            sections.addView(
                text("备注：${receipt.customerRemark}", 13f, R.color.secondary_text),
                matchWidthWrapHeightParams().withTopMargin(dp(10))
            )
        }
        if (!isShowing) {
            onBottomSafeAreaVisibilityChanged(true)
            show()
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    private fun section(
        heading: String,
        titleRes: Int,
        backgroundRes: Int,
        borderRes: Int,
        rows: List<Pair<String, String>>,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(12), dp(10), dp(12), dp(10))
        background = BusinessVisualStyle.createSurface(context, backgroundRes, 8, borderRes)
        addView(text(heading, 14f, titleRes, bold = true))
        rows.forEach { (label, value) ->
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(text(label, 13f, R.color.secondary_text), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(text(value, 13f, R.color.primary_text, bold = true))
                },
                matchWidthWrapHeightParams().withTopMargin(dp(5))
            )
        }
    }

    private fun methodLabel(method: String?): String = when (method) {
        "CASH" -> "现金"
        "WECHAT" -> "微信"
        "ALIPAY" -> "支付宝"
        "LEDGER" -> "记账"
        "OTHER" -> "其他"
        null, "", "NONE" -> "无"
        else -> method
    }

    private fun paymentStatusLabel(status: String): String = when (status) {
        "NONE" -> context.getString(R.string.purchase_completed_receipt_payment_none)
        "LEDGER" -> context.getString(R.string.purchase_completed_receipt_payment_ledger)
        "SETTLED", "PAID" -> context.getString(R.string.purchase_completed_receipt_payment_settled)
        "PENDING", "PROCESSING", "CASH_PENDING" -> context.getString(R.string.store_daily_balance_status_pending)
        "CANCELLED" -> "已取消"
        else -> status
    }

    private fun money(value: BigDecimal): String = formatStoreDailyBalanceMoney(value)

    private fun time(value: Instant, zone: ZoneId): String = value.atZone(zone).format(TIME_FORMATTER)

    private fun text(value: String, size: Float, colorRes: Int, bold: Boolean = false): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(colorRes))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private companion object {
        val TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.CHINA)
    }
}
