/*
 * Builds a tappable card for one customer settlement collection from a payload whose amounts and
 * timestamp arrive as strings. All parsing, label mapping and formatting happens once in init. The
 * results are laid out through the small helpers row, label, money and full, and balanceColumn or
 * balanceLine is chosen for the before/after balances. The same values are joined into detailText,
 * which serves both the tap dialog and the accessibility description. Child views carry
 * "settlement.record.*" tags, and the card itself is tagged with the record id.
 */
package com.zendalia.deviceinfo.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.CustomerQuickCollectionPayload
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 展示一条客户结算收款记录，点击弹出完整明细。 */
class CustomerQuickCollectionRecordView(
    context: Context,
    item: CustomerQuickCollectionPayload
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        setPadding(dp(10), dp(9), dp(10), dp(9))
        background = BusinessVisualStyle.createSurface(
            context,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = 8,
            strokeColorRes = R.color.delivery_card_border
        )

        // BigDecimal(String) throws NumberFormatException on a malformed amount, so one bad field
        // aborts building the whole card.
        val amountBefore = BigDecimal(item.amountBefore)
        val receivedAmount = BigDecimal(item.receivedAmount)
        val remainingAmount = BigDecimal(item.remainingAmount)
        val balanceAfter = BigDecimal(item.balanceAfter)
        // Any code other than the three listed, including an unexpected spelling, falls back to
        // the generic label.
        val paymentLabel = when (item.paymentMethod) {
            "CASH" -> "现金"
            "WECHAT" -> "微信"
            "ALIPAY" -> "支付宝"
            else -> "其他"
        }
        // An unrecognized handling code gives an empty label, so differenceText then ends in "· "
        // with nothing after it.
        val differenceHandlingLabel = when (item.differenceHandling) {
            "LEDGER" -> "记入欠账"
            "BREAKAGE" -> "记入折损"
            "OTHER" -> "不记欠帐"
            else -> ""
        }
        val afterTitle = when {
            balanceAfter.signum() > 0 -> "收款后欠款"
            balanceAfter.signum() < 0 -> "收款后预存"
            else -> "收款后余额"
        }
        val beforeAmount = "¥${collectionMoney(amountBefore)}"
        val receivedText = "¥${collectionMoney(receivedAmount)}"
        // abs() drops the sign because direction is already carried by afterTitle.
        val afterAmount = "¥${collectionMoney(balanceAfter.abs())}"
        // Only an owed balance gets the warm colour; zero and prepaid balances share the neutral
        // value colour.
        val afterColor = if (balanceAfter.signum() > 0) {
            R.color.quick_collection_warm
        } else {
            R.color.customer_card_non_action_statistic_value
        }
        // Instant.parse needs an ISO-8601 instant ending in Z or an offset, or it throws
        // DateTimeParseException. The time is always shown in the fixed Asia/Shanghai zone, not
        // the device zone, and the pattern omits the year.
        val collectedAt = Instant.parse(item.collectedAt)
            .atZone(ZoneId.of("Asia/Shanghai"))
            .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
        // A positive remainder reads "剩余" and a negative one reads "多收", both with the absolute
        // amount. Zero yields an empty string, which hides the handling row and makes the dialog
        // say "货款已结清" instead.
        val differenceText = if (remainingAmount.signum() == 0) {
            ""
        } else {
            val action = if (remainingAmount.signum() > 0) "剩余" else "多收"
            "$action ¥${collectionMoney(remainingAmount.abs())} · $differenceHandlingLabel"
        }

        val top = row()
        top.minimumHeight = top.dp(28)
        val typeLabel = label("结算收款", 13f).apply {
            setTextColor(context.getColor(R.color.accent))
            compoundDrawablePadding = dp(5)
        }
        // requireNotNull throws if the drawable cannot be loaded. mutate() keeps the tint from
        // leaking into other uses of the same drawable.
        val typeIcon = requireNotNull(context.getDrawable(R.drawable.ic_customer_quick_collection)).mutate()
        typeIcon.setTint(context.getColor(R.color.accent))
        // Bounds must be set by hand because setCompoundDrawablesRelative draws with the
        // drawable's current bounds, not its intrinsic size.
        typeIcon.setBounds(0, 0, typeLabel.dp(16), typeLabel.dp(16))
        typeLabel.setCompoundDrawablesRelative(typeIcon, null, null, null)
        top.addView(typeLabel)

        val receivedRow = row().apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            addView(label("实收", 11f))
            addView(
                money(
                    receivedText,
                    22,
                    R.color.customer_card_non_action_statistic_value,
                    "received",
                    Gravity.END
                ),
                LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(4)
                }
            )
        }
        // Zero width with weight 1 lets the received row fill whatever the type label leaves,
        // pushing the amount to the end.
        top.addView(
            receivedRow,
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = top.dp(8)
            }
        )
        addView(top)

        val balanceBlock = LinearLayout(context).apply {
            tag = "settlement.record.balances"
            setPadding(dp(9), dp(7), dp(9), dp(7))
            background = BusinessVisualStyle.createSurface(
                context,
                fillColorRes = R.color.quick_collection_field,
                cornerRadiusDp = 6
            )
        }
        // The 15-character limit includes the "¥". When both strings fit, for example a
        // 13-character "¥123456789.00", the balances sit side by side with an arrow between them.
        // Otherwise they stack so each amount gets the full width.
        val amountsRow = beforeAmount.length <= 15 && afterAmount.length <= 15
        if (amountsRow) {
            balanceBlock.gravity = Gravity.CENTER_VERTICAL
            balanceBlock.addView(
                balanceColumn("收款前欠款", beforeAmount, R.color.primary_text, "before", Gravity.START),
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            )
            balanceBlock.addView(
                label("→", 16f).apply { gravity = Gravity.CENTER },
                LayoutParams(dp(24), LayoutParams.WRAP_CONTENT)
            )
            balanceBlock.addView(
                balanceColumn(afterTitle, afterAmount, afterColor, "after", Gravity.END),
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            )
        } else {
            balanceBlock.orientation = VERTICAL
            balanceBlock.addView(balanceLine("收款前欠款", beforeAmount, R.color.primary_text, "before"))
            balanceBlock.addView(balanceLine(afterTitle, afterAmount, afterColor, "after"), full(4))
        }
        addView(balanceBlock, full(8))

        // Shown only when remainingAmount is nonzero.
        if (differenceText.isNotEmpty()) {
            val difference = label("结算处理  $differenceText", 11f).apply {
                tag = "settlement.record.handling"
            }
            addView(difference, full(6))
        }

        val meta = row().apply {
            addView(
                label("$collectedAt · ${item.operatorName}", 11f),
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(
                label("${paymentLabel}收款", 11f),
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(8)
                }
            )
        }
        addView(meta, full(6))

        if (item.remark.isNotBlank()) {
            val remark = label("备注：${item.remark}", 11f).apply {
                tag = "settlement.record.remark"
                contentDescription = "备注：${item.remark}，点击查看完整内容"
            }
            addView(remark, full(5))
        }

        // The last line has no trailing newline, so the optional remark starts its own line with
        // "\n".
        val detailText = buildString {
            appendLine("收款前欠款 $beforeAmount")
            appendLine("本次实收 $receivedText（$paymentLabel）")
            appendLine("$afterTitle $afterAmount")
            appendLine("经办：${item.operatorName}")
            appendLine("时间：$collectedAt")
            append(if (differenceText.isEmpty()) "货款已结清" else differenceText)
            if (item.remark.isNotEmpty()) append("\n备注：${item.remark}")
        }
        // A new dialog is built on each tap; the null listener on the positive button just
        // dismisses it.
        setOnClickListener {
            AlertDialog.Builder(context)
                .setTitle("结算收款")
                .setMessage(detailText)
                .setPositiveButton("确定", null)
                .show()
        }
        contentDescription = "结算收款，$detailText"
        tag = "quick-collection-record-${item.id}"
    }

    /**
     * Used in the side-by-side layout: the title sits above the amount, and both follow the passed
     * alignment.
     */
    private fun balanceColumn(
        title: String,
        amount: String,
        colorRes: Int,
        codePrefix: String,
        gravity: Int
    ): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        addView(
            label(title, 11f).apply {
                this.gravity = gravity
                tag = "settlement.record.$codePrefix.label"
            },
            full()
        )
        addView(money(amount, 17, colorRes, codePrefix, gravity), full(2))
    }

    /**
     * Used in the stacked layout: the title is on the left, and the amount takes the remaining
     * width right-aligned.
     */
    private fun balanceLine(
        title: String,
        amount: String,
        colorRes: Int,
        codePrefix: String
    ): LinearLayout = row().apply {
        addView(
            label(title, 11f).apply {
                tag = "settlement.record.$codePrefix.label"
            }
        )
        addView(
            money(amount, 17, colorRes, codePrefix, Gravity.END),
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(8)
            }
        )
    }

    /**
     * Auto-size shrinks the text from sizeSp down to 11sp in 1sp steps to fit one line, so sizeSp
     * must not be below 11. Callers pass 22 and 17.
     */
    private fun money(
        text: String,
        sizeSp: Int,
        colorRes: Int,
        codeName: String,
        gravity: Int
    ): TextView = label(text, sizeSp.toFloat()).apply {
        tag = "settlement.record.$codeName"
        this.gravity = gravity or Gravity.CENTER_VERTICAL
        setTextColor(context.getColor(colorRes))
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setAutoSizeTextTypeUniformWithConfiguration(11, sizeSp, 1, TypedValue.COMPLEX_UNIT_SP)
    }

    private fun row(): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Every text on the card goes through here, so it is single-line and end-ellipsized. Long
     * operator names or remarks are cut on the card but appear in full in the dialog.
     */
    private fun label(text: String, sizeSp: Float): TextView = TextView(context).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(context.getColor(R.color.secondary_text))
        includeFontPadding = false
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Used for rows stacked under one another: full width, with the given top margin.
     */
    private fun full(top: Int = 0): LayoutParams = LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(top) }
}
