/*
 * A collapsible card for one business-history snapshot point. Each render call rebuilds every
 * child: a header row (title, summary, chevron) toggles a content column. The column shows stock
 * counts, four balances and their exact total, or a fallback message when the point has no values.
 * The card whose title is the end-of-business title also lists the closing remarks. The expanded
 * state is kept in isExpanded and is the default for the next render, so a re-render keeps the
 * user's last toggle.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.BusinessHistoryPayload
import com.zendalia.deviceinfo.data.network.BusinessHistoryPoint

import java.math.BigDecimal

internal class BusinessHistorySnapshotView(
    context: Context,
    private val title: String,
) : LinearLayout(context) {
    private val visuals = BusinessHistoryVisuals(context)
    /**
     * Only render and the header click change this. Because render's open parameter defaults to
     * it, a refresh without an explicit open value keeps the current state.
     */
    var isExpanded = false
        private set

    init { orientation = VERTICAL }

    fun render(
        point: BusinessHistoryPoint,
        data: BusinessHistoryPayload,
        open: Boolean = isExpanded,
    ) {
        isExpanded = open
        // Each render replaces the whole card; without this, repeated calls would stack cards.
        removeAllViews()
        // The summary checks in priority order: a day with processCount 0 wins over a RUNNING
        // source, and only then is point.at formatted. historyTime returns its not-recorded text
        // when at is null.
        val summary = if (data.processCount == 0) "当日未营业"
        else if (point.source == "RUNNING") "尚未停业"
        else historyTime(point.at, data.businessTimezone, data.date)
        // Only horizontal padding is set here: the header pads itself vertically and the content
        // column gets its bottom padding at the end of render.
        val root = visuals.card(); root.setPadding(visuals.dp(12), 0, visuals.dp(12), 0)
        val content = visuals.column(); content.visibility = if (isExpanded) View.VISIBLE else View.GONE
        val chevron = ImageView(context).apply {
            setImageResource(R.drawable.ic_navigation_chevron_right)
            imageTintList = ColorStateList.valueOf(
                context.getColor(R.color.secondary_text),
            )
            alpha = 0.7f
            rotation = if (isExpanded) -90f else 90f
            // The header's contentDescription already states expanded or collapsed, so the icon is
            // hidden from screen readers.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val header = visuals.row().apply {
            minimumHeight = visuals.dp(52); setPadding(0, visuals.dp(7), 0, visuals.dp(7))
            addView(visuals.text(title, 16f, bold = true).apply { maxLines = 1 }, visuals.weight())
            addView(
                visuals.text(summary, 12f, color = R.color.secondary_text).apply { maxLines = 1 },
                LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            addView(chevron, LayoutParams(visuals.dp(18), visuals.dp(18)).apply {
                marginStart = visuals.dp(6)
            })
            isClickable = true; isFocusable = true
            background = context.resolveSelectableBackground()
            contentDescription = "$title，$summary，${if (isExpanded) "已展开" else "已收起"}"
            // The listener captures this render's content and chevron and flips them in place
            // without rebuilding. The description is reset so the new state is announced.
            setOnClickListener {
                isExpanded = !isExpanded; content.visibility = if (isExpanded) View.VISIBLE else View.GONE
                chevron.rotation = if (isExpanded) -90f else 90f
                contentDescription = "$title，$summary，${if (isExpanded) "已展开" else "已收起"}"
            }
        }
        root.addView(header, visuals.full())
        root.addView(content, visuals.full())
        val values = point.values
        if (values != null) {
            content.addView(metrics(listOf(
                "当前箱数" to "${values.currentBoxes}箱",
                "当前散货" to "${values.currentLooseItems.trim()}kg",
                "当前空箱" to "${values.currentEmptyBoxes}个",
            )), visuals.full(2))
            content.addView(metrics(listOf(
                "现金余额" to statisticsMoney(values.cashBalance),
                "微信余额" to statisticsMoney(values.wechatBalance),
            )), visuals.full(6))
            content.addView(metrics(listOf(
                "支付宝余额" to statisticsMoney(values.alipayBalance),
                "其他余额" to statisticsMoney(values.otherBalance),
            )), visuals.full(6))
            // The balances are strings summed as BigDecimal, so there is no float rounding:
            // "10.50", "2", "0", "0.25" gives "12.75". A non-numeric balance throws
            // NumberFormatException.
            val total = listOf(
                values.cashBalance, values.wechatBalance,
                values.alipayBalance, values.otherBalance,
            ).fold(BigDecimal.ZERO) { sum, value -> sum + BigDecimal(value) }.toPlainString()
            content.addView(visuals.text(
                "资金合计  ${statisticsMoney(total)}", 18f, bold = true, R.color.accent,
            ).apply {
                setPadding(visuals.dp(10), visuals.dp(10), visuals.dp(10), visuals.dp(10))
                background = BusinessVisualStyle.createSurface(
                    context, R.color.delivery_remark_info_background, 6,
                )
            }, visuals.full(7))
        } else {
            // The same priority as the summary picks why values are missing.
            content.addView(visuals.text(
                if (data.processCount == 0) "当日没有营业记录"
                else if (point.source == "RUNNING") "营业尚未结束，暂无停业核对数据"
                else "该次营业未保存此时点数据",
                14f, color = R.color.secondary_text,
            ), visuals.full(7))
        }
        // The legacy-inventory warning is added whether or not values exist.
        if (point.source == "LEGACY_INVENTORY") {
            content.addView(visuals.text(
                "历史盘点基准，非精确开业快照",
                12f, color = R.color.message_warning,
            ), visuals.full(8))
        }
        // Remarks appear only on the card whose title exactly matches this string.
        if (title == "结束时数据") {
            // With no remarks, one placeholder line is shown and the forEach below adds nothing.
            if (data.remarks.isEmpty()) content.addView(visuals.text(
                "停业备注：暂无", 13f, color = R.color.secondary_text,
            ), visuals.full(8))
            data.remarks.forEach { remark ->
                val prefix = if (data.remarks.size > 1) "${historyTime(remark.at, data.businessTimezone, data.date)} " else ""
                content.addView(visuals.text(
                    "${prefix}停业备注：${remark.remark.ifBlank { "无" }}", 13f,
                    color = R.color.secondary_text,
                ).apply {
                    setPadding(visuals.dp(9), visuals.dp(9), visuals.dp(9), visuals.dp(9))
                    background = BusinessVisualStyle.createSurface(
                        context, R.color.delivery_remark_info_background, 6,
                    )
                }, visuals.full(8))
            }
        }
        content.setPadding(0, 0, 0, visuals.dp(12))
        addView(root, visuals.full())
    }

    /**
     * Builds one group of bordered metric cells. Side by side, the cells split the width equally
     * with 2dp margins; when stacked, each cell is full width with a 4dp top gap. Three-item
     * groups center their text and others align it to the start.
     */
    private fun metrics(items: List<Pair<String, String>>): View {
        // Large fonts or narrow screens stack the metric cells vertically
        val stack = resources.configuration.fontScale > 1.25f || resources.configuration.screenWidthDp < 350
        return LinearLayout(context).apply {
            orientation = if (stack) VERTICAL else HORIZONTAL
            items.forEach { (label, value) ->
                addView(visuals.column().apply {
                    setPadding(visuals.dp(8), visuals.dp(9), visuals.dp(8), visuals.dp(9))
                    background = BusinessVisualStyle.createSurface(
                        context, R.color.screen_background, 5,
                        R.color.delivery_card_border,
                    )
                    addView(visuals.text(label, 12f, color = R.color.secondary_text).apply {
                        gravity = if (items.size == 3) Gravity.CENTER else Gravity.START
                    }, visuals.full())
                    addView(visuals.text(value, 18f, bold = true).apply {
                        gravity = if (items.size == 3) Gravity.CENTER else Gravity.START
                    }, visuals.full(4))
                }, if (stack) visuals.full(4) else visuals.weight().apply {
                    marginStart = visuals.dp(2); marginEnd = visuals.dp(2)
                })
            }
        }
    }

    /**
     * Inside this class, String.trim() resolves here rather than to the library trim.
     * stripTrailingZeros plus toPlainString turns "100.00" into "100", not "1E+2".
     */
    private fun String.trim() = BigDecimal(this).stripTrailingZeros().toPlainString()
}
