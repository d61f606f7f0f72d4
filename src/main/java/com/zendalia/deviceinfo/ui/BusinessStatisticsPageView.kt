/*
 * Supplies the shared helpers of the statistics page: a lookup from internal keys to Chinese
 * labels, a time formatter, a money formatter, and factories for base text and the card shell.
 * Unknown keys come back unchanged and blank keys become a dash. statisticsMoney parses raw with
 * BigDecimal and fixes it at two decimals, so "12.5" becomes "¥12.50". statisticsText and
 * statisticsCard set defaults that BusinessStatisticsCardVisuals overrides after creation.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 中文：映射统计页内部枚举到可读文案，未知值保留原文。 */
internal fun businessStatisticsLabel(key: String) = when (key) {
    "CASH" -> "实际收支"
    "CASH_METHOD" -> "现金"
    "BANK_TRANSFER" -> "银行转账"
    "ALIPAY" -> "支付宝"
    "WECHAT" -> "微信"
    "LEDGER" -> "记账"
    "LEDGER_RECEIVABLE" -> "记账收款"
    "LEDGER_PAYABLE" -> "记账付款"
    "OTHER" -> "其他收支"
    "BUSINESS" -> "业务记录"
    "INCOME" -> "实际收入"
    "EXPENSE" -> "实际支出"
    "CASH_PENDING" -> "现金待确认"
    "PENDING_RECEIVABLE" -> "全店待收款"
    "PENDING_PAYABLE" -> "全店待付款"
    "CATEGORY_COUNT" -> "业务笔数"
    "INBOUND_BOXES" -> "进货箱数"
    "OUTBOUND_BOXES" -> "出货箱数"
    "RETURNED_EMPTY_BOXES" -> "回空箱数"
    "NET_RETURNED_EMPTY_BOXES" -> "净回空箱"
    "IN_PROGRESS" -> "进行中"
    "SUCCEEDED" -> "已支付"
    "CANCELLED" -> "已取消"
    "COMPLETED" -> "已审核"
    "PROCESSING" -> "待确认"
    "PENDING" -> "待处理"
    "PENDING_REVIEW" -> "待审核"
    "SETTLED" -> "已结清"
    "WAIVE" -> "免除"
    "RETAIL" -> "零售"
    "SHIPMENT" -> "直接出货"
    "DELIVERY" -> "送货"
    "PURCHASE" -> "进货"
    "DEPOSIT" -> "押金及退款"
    "IGNORE" -> "忽略"
    else -> if (key.isBlank()) "—" else key
}

/** 中文：按指定格式显示 ISO 时间，缺失或格式错误统一返回稳定占位文本。 */
internal fun statisticsTime(
    raw: String?,
    zone: String,
    pattern: String = "yyyy年MM月dd日 HH:mm:ss"
) = raw?.let {
    // Any failure becomes null: an unknown zone id, a bad pattern or an unparsable instant. The
    // elvis below turns that null, and a null raw, into the same placeholder.
    runCatching {
        // The formatter needs a zone because an Instant carries none, so the text shows the local
        // time in that zone.
        DateTimeFormatter.ofPattern(
            pattern
        ).withZone(
            ZoneId.of(
                zone
            )
        ).format(
            Instant.parse(
                it
            )
        )
    }.getOrNull()
} ?: "时间资料缺失"

/** 中文：使用两位小数和货币前缀展示金额。 */
internal fun statisticsMoney(raw: String) =
    "¥" + BigDecimal(
        raw
    ).setScale(
        2
    ).toPlainString()

/** 中文：创建统计页通用文本。 */
internal fun Context.statisticsText(
    value: String,
    bold: Boolean = false,
    size: Float = 14f
) = TextView(this).apply {
    // The textSize property applies size in sp, 14 by default.
    text = value
    textSize = size
    // bold selects both the navy color and the bold typeface. Otherwise, the text uses the
    // secondary color in the default weight.
    setTextColor(
        getColor(
            if (bold) R.color.delivery_control_navy
            else R.color.secondary_text
        )
    )
    if (bold) setTypeface(
        typeface,
        Typeface.BOLD
    )
    // Padding of 12 on the sides and 7 above and below.
    setPadding(
        dp(
            this,
            12
        ),
        dp(
            this,
            7
        ),
        dp(
            this,
            12
        ),
        dp(
            this,
            7
        )
    )
    layoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
}

/** 中文：创建统计页卡片外壳。 */
internal fun Context.statisticsCard() = LinearLayout(
    this
).apply layout@{
    orientation = LinearLayout.VERTICAL
    // A surface built from the card background color, a value of 12 and the card border color.
    background = BusinessVisualStyle.createSurface(
        this@statisticsCard,
        R.color.card_background,
        12,
        R.color.delivery_card_border
    )
    // Inside this apply, this refers to the LayoutParams, so the layout label is needed to pass
    // the LinearLayout to dp.
    layoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(
                dp(
                    this@layout,
                    10
                ),
                dp(
                    this@layout,
                    5
                ),
                dp(
                    this@layout,
                    10
                ),
                dp(
                    this@layout,
                    5
                )
            )
        }
    // Only vertical padding of 5 at top and bottom, so the child rows run to the card's side
    // edges.
    setPadding(
        0,
        dp(
            this,
            5
        ),
        0,
        dp(
            this,
            5
        )
    )
}
