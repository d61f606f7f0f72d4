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
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.BusinessStatisticsFilter
import com.zendalia.deviceinfo.data.network.BusinessStatisticsPayload
import com.zendalia.deviceinfo.data.network.BusinessStatisticsSummary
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

/*
 * Shows one business-statistics payload as a pull-to-refresh scrolling column of cards and turns
 * taps into callbacks. The constructor puts the refresh indicator above a scroll view that holds a
 * vertical content layout, then calls render, which rebuilds all of the content from the current
 * snapshot. update swaps in a new payload for the same business, ends the refresh and re-renders
 * while keeping the scroll offset. failed ends the refresh but keeps the old snapshot and shows an
 * error line. Cards are built from the metric and row helpers, whose taps go to onRecords with a
 * filter or to onTasks.
 */
/**
 * onRefresh is passed to the scroll view's pull gesture, onRecords gets a filter from any tapped
 * figure, onTasks comes from the task row and onReenter from the new-business banner.
 */
internal class BusinessStatisticsPageView(
    context: Context,
    initial: BusinessStatisticsPayload,
    private val onRefresh: () -> Unit,
    private val onRecords: (BusinessStatisticsFilter) -> Unit,
    private val onTasks: () -> Unit,
    private val onReenter: () -> Unit
) : LinearLayout(context) {
    /**
     * Replaced only in update; render and the indicator lambda always read the current value.
     */
    private var snapshot = initial
    private val indicator = PagePullRefreshIndicator(context)
    private val content = LinearLayout(context).apply { orientation = VERTICAL }
    private val scroll = PagePullRefreshScrollView(context)
    /**
     * freshness and error are created once and re-added on every render, so failed can change the
     * same error view without a rebuild.
     */
    private val freshness = context.statisticsText("", false, 12f)
    private val error = context.statisticsText("", false, 12f)

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        // The indicator starts at zero height, and the scroll view takes all remaining height
        // through weight 1.
        addView(indicator, LayoutParams(LayoutParams.MATCH_PARENT, 0))
        scroll.addView(content)
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // The lambda reads snapshot each time it is called, so after an update the indicator shows
        // the new snapshotAt. Progress is truncated to an Int.
        scroll.setPullRefreshCallbacks({ progress, state -> indicator.update(progress.toInt(), state, statisticsTime(snapshot.snapshotAt, snapshot.businessTimezone)) }, onRefresh)
        render()
    }

    fun update(value: BusinessStatisticsPayload) {
        // A page stays bound to one business key, and a different key throws
        // IllegalArgumentException. A new business is reached through the onReenter banner
        // instead.
        require(value.businessKey == snapshot.businessKey)
        // The offset is read before render, because removeAllViews empties the content and the
        // scroll view would clamp its position.
        val scrollY = scroll.scrollY
        snapshot = value
        scroll.finishRefresh()
        render()
        // Restore the scroll position once the re-rendered content is laid out.
        scroll.post { scroll.scrollTo(0, scrollY) }
    }

    /**
     * The previous snapshot stays on screen. The error stays visible until the next render, which
     * clears its text and hides it again.
     */
    fun failed() {
        scroll.finishRefresh()
        error.text = "尚未更新 · 当前显示上次成功统计，可下拉或点击右上角重试"
        error.visibility = VISIBLE
    }

    private fun render() {
        content.removeAllViews()
        val summary = snapshot.summary
        // The banner appears only when activeBusinessKey is non-blank and differs from
        // businessKey. A blank active key falls through to the status check, so any status other
        // than "RUNNING" shows the ended notice instead.
        if (snapshot.activeBusinessKey.isNotBlank() && snapshot.activeBusinessKey != snapshot.businessKey) {
            content.addView(context.statisticsText("新营业已开始，当前仍显示原营业。点击重新进入", true).apply {
                setOnClickListener { onReenter() } })
        } else if (snapshot.status != "RUNNING") {
            content.addView(context.statisticsText("本次营业已结束", false, 12f))
        }
        content.addView(netCard(summary))
        val funds = LinearLayout(context).apply { orientation = HORIZONTAL; setPadding(dp(10), dp(4), dp(10), dp(4)) }
        // Receivable and payable share one row. Only the first gets an 8dp end margin, which
        // leaves a single gap between the two weighted halves.
        listOf("PENDING_RECEIVABLE" to summary.pendingReceivable, "PENDING_PAYABLE" to summary.pendingPayable).forEachIndexed { index, (kind, value) ->
            funds.addView(metric(businessStatisticsLabel(kind), statisticsMoney(value), kind, R.drawable.ic_action_store_balance).apply {
                background = BusinessVisualStyle.createSurface(context, R.color.card_background, 10, R.color.delivery_card_border)
                layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { if (index == 0) marginEnd = dp(8) }
            })
        }
        content.addView(funds)
        content.addView(context.statisticsCard().apply {
            addView(row("任务总数", summary.processCount.toString(), R.drawable.ic_store_process_history, "本次进程数", onTasks))
        })
        content.addView(context.statisticsCard().apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Dividers go in only before index 1 and 2, so three box metrics get two dividers
            // between them.
            listOf("OUTBOUND_BOXES" to summary.outboundBoxes, "INBOUND_BOXES" to summary.inboundBoxes, "NET_RETURNED_EMPTY_BOXES" to summary.netReturnedEmptyBoxes).forEachIndexed { index, (kind, value) ->
                if (index > 0) addView(context.statisticsDivider(vertical = true))
                addView(metric(businessStatisticsLabel(kind), "$value 箱", kind, R.drawable.ic_empty_package_box, compact = true).apply {
                    layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    tooltipText = when (kind) {
                        "OUTBOUND_BOXES" -> "仅统计本次营业已审核送货进程的实际出货箱数"
                        "INBOUND_BOXES" -> "仅统计本次营业已审核进货进程的实际收货箱数"
                        else -> "仅计已审核送货收回空箱＋已审核进货退回空箱，不含携带、装车和补货交接"
                    }
                })
            }
        })
        content.addView(context.statisticsCard().apply {
            listOf("RETAIL", "SHIPMENT", "OTHER", "DEPOSIT").forEachIndexed { index, kind ->
                if (index > 0) addView(context.statisticsDivider())
                val label = if (kind == "RETAIL") "零售笔数" else businessStatisticsLabel(kind)
                val icon = when (kind) { "RETAIL" -> R.drawable.ic_store; "SHIPMENT" -> R.drawable.ic_delivery; "OTHER" -> R.drawable.ic_action_temporary_balance; else -> R.drawable.ic_todo_money_bag }
                // A category missing from the payload shows 0. If the same key appears twice, the
                // first match wins.
                val count = snapshot.categories.firstOrNull { it.key == kind }?.count ?: 0
                // Each row opens records filtered by its category key, with "CATEGORY_COUNT" as
                // the second filter value.
                addView(row(label, "$count 笔", icon) { onRecords(BusinessStatisticsFilter(kind, "CATEGORY_COUNT")) })
            }
        })
        content.addView(context.statisticsText("开业时间：${statisticsTime(snapshot.startedAt, snapshot.businessTimezone)}", false, 12f))
        (freshness.parent as? LinearLayout)?.removeView(freshness)
        freshness.text = "统计更新时间：${statisticsTime(snapshot.snapshotAt, snapshot.businessTimezone)}"
        content.addView(freshness)
        (error.parent as? LinearLayout)?.removeView(error)
        error.text = ""
        error.visibility = GONE
        content.addView(error)
        // The warning notice shows whenever the payload carries any warnings, whatever they
        // contain.
        if (snapshot.warnings.isNotEmpty()) content.addView(context.statisticsText("部分历史收付资料缺失，相关记录未计入实际收支", false, 12f))
        content.setPadding(0, dp(4), 0, dp(12))
    }

    /**
     * The gradient header shows the net figure, and tapping it opens records filtered by "CASH".
     * Below a divider, income and expense sit side by side with up and down icons.
     */
    private fun netCard(summary: BusinessStatisticsSummary): LinearLayout = context.statisticsCard().apply {
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(context.getColor(R.color.business_header_gradient_middle), context.getColor(R.color.detail_header_gradient_end))).apply { cornerRadius = dp(10).toFloat() }
        setPadding(dp(12), dp(10), dp(12), dp(10))
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(context.statisticsText("收支净额", true, 17f).apply { setTextColor(context.getColor(R.color.card_background)); setPadding(0, 0, 0, 0) })
            addView(context.statisticsValue(statisticsMoney(summary.net), 40, true))
            statisticsClick("收支净额") { onRecords(BusinessStatisticsFilter(kind = "CASH")) }
        })
        addView(context.statisticsDivider(inverse = true))
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            listOf("INCOME" to summary.income, "EXPENSE" to summary.expense).forEachIndexed { index, (kind, value) ->
                if (index > 0) addView(context.statisticsDivider(true, true))
                addView(metric(businessStatisticsLabel(kind), statisticsMoney(value), kind, if (index == 0) R.drawable.ic_delivery_move_up else R.drawable.ic_delivery_move_down, inverse = true).apply { layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f) })
            }
        })
    }

    /**
     * compact shrinks the side padding to 8dp, the icon to 18 and the label to 12sp, but it raises
     * the value size from 22 to 24. inverse switches the icon, label and value to light-on-dark.
     */
    private fun metric(label: String, value: String, kind: String, icon: Int, inverse: Boolean = false, compact: Boolean = false): LinearLayout =
        LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(if (compact) dp(8) else dp(12), dp(10), if (compact) dp(8) else dp(12), dp(8))
            val iconSize = if (compact) 18 else 22
            addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(context.statisticsIcon(icon, inverse, iconSize))
                addView(context.statisticsText(label, false, if (compact) 12f else 13f).apply { setPadding(dp(5), 0, 0, 0); layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f); if (inverse) setTextColor(context.getColor(R.color.card_background)) })
            })
            addView(context.statisticsValue(value, if (compact) 24 else 22, inverse))
            // Tapping anywhere in the metric opens records filtered by its kind string, such as
            // "INCOME" or "PENDING_PAYABLE".
            statisticsClick(label) { onRecords(BusinessStatisticsFilter(kind = kind)) }
        }

    /**
     * The value sits in a fixed 85 by 38dp box aligned to the end. A row with a subtitle uses
     * value size 26 instead of 19, and the action runs on a tap anywhere in the row.
     */
    private fun row(label: String, value: String, icon: Int, subtitle: String? = null, action: () -> Unit): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(48)
        setPadding(dp(12), dp(5), dp(10), dp(5))
        addView(context.statisticsIcon(icon))
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            addView(context.statisticsText(label, true, 15f).apply { setPadding(dp(10), 0, dp(4), 0) })
            if (subtitle != null) addView(context.statisticsText(subtitle, false, 12f).apply { setPadding(dp(10), dp(2), 0, 0) })
        })
        addView(context.statisticsValue(value, if (subtitle == null) 19 else 26, false).apply { layoutParams = LayoutParams(dp(85), dp(38)); gravity = Gravity.CENTER_VERTICAL or Gravity.END })
        addView(context.statisticsIcon(R.drawable.ic_navigation_chevron_right, size = 18).apply { layoutParams = LayoutParams(dp(18), dp(18)).apply { marginStart = dp(6) } })
        statisticsClick(label, action)
    }
}
