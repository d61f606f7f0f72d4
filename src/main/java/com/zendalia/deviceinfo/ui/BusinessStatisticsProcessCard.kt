/*
 * Builds a tappable two-row summary card for one delivery or purchase process. The first row shows
 * the start clock, the task type with the user, and a status label coloured by status. The second
 * row shows the end clock, the actual box count and a details link. Both rows share one
 * fixed-width time column, so the text after it lines up. The end time is stoppedAt, falling back
 * to completedAt; when both are absent, the card shows a missing-data text for cancelled processes
 * and 未结束 for all others. The whole card is wired through statisticsClick to onRecords.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.BusinessStatisticsProcess

import kotlin.math.ceil

internal class BusinessStatisticsProcessCard(
    context: Context,
    private val process: BusinessStatisticsProcess,
    private val timezone: String,
    onRecords: () -> Unit
) : LinearLayout(context) {
    /**
     * Any taskType other than "DELIVERY" is shown with the purchase wording (进货, 收).
     */
    private val delivery = process.taskType == "DELIVERY"
    /**
     * stoppedAt takes precedence over completedAt. This is null only when both are absent, which
     * triggers the cancelled or not-ended fallbacks in the second row.
     */
    private val ending = process.stoppedAt ?: process.completedAt
    // 固定列宽至少容纳“未结束”，让各行时间列后的文字水平对齐。
    private val timeColumnWidth = maxOf(
        dp(context, 48),
        ceil(
            TextView(context).apply { textSize = 12f }
                .paint
                .measureText("未结束")
        ).toInt()
    )

    init {
        orientation = VERTICAL
        // The tag embeds the task type, for example "statistics-task-DELIVERY".
        tag = "statistics-task-${process.taskType}"
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setBackgroundColor(context.getColor(R.color.card_background))
        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
                minimumHeight = dp(context, 67)
                addView(
                    row(
                        clock(process.startedAt),
                        "开始：${statisticsTime(process.startedAt, timezone)}",
                        "${if (delivery) "送货" else "进货"} · ${process.userName}",
                        context.statisticsText(businessStatisticsLabel(process.status), false, 12f).apply {
                            setPadding(0, 0, 0, 0)
                            includeFontPadding = false
                            // Statuses not listed here, CANCELLED included, use the secondary text
                            // colour.
                            setTextColor(context.getColor(when (process.status) {
                                "IN_PROGRESS" -> R.color.delivery_customer_action_background
                                "PENDING_REVIEW" -> R.color.store_balance_shipment_accent
                                "COMPLETED" -> R.color.store_balance_income_accent
                                else -> R.color.secondary_text
                            }))
                            isSingleLine = true
                        }
                    )
                )
                // This is the second row at 13sp, so it gets no 28dp minimum height and no medium
                // typeface. When ending is null, a CANCELLED process shows 缺失 as the clock and a
                // cancelled, data-missing description; any other status shows 未结束 for both. The
                // 8dp top margin separates it from the first row.
                addView(row(ending?.let { clock(it) } ?: if (process.status == "CANCELLED") "缺失" else "未结束", "结束：${ending?.let { statisticsTime(it, timezone) } ?: if (process.status == "CANCELLED") "已取消，时间资料缺失" else "未结束"}", "实${if (delivery) "送" else "收"} ${process.boxes} 箱", context.statisticsText("业务明细 ›", false, 12f).apply { setPadding(0, 0, 0, 0); includeFontPadding = false; setTextColor(context.getColor(R.color.delivery_customer_action_background)); isSingleLine = true }, 13f).apply { layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).withTopMargin(dp(context, 8)) })
            },
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        addView(context.statisticsDivider())
        // The whole card, a one-sentence summary (type, user, status, actual boxes) and onRecords
        // are handed to statisticsClick.
        statisticsClick("${"${if (delivery) "送货" else "进货"} · ${process.userName}"}，${businessStatisticsLabel(process.status)}，实际${if (delivery) "送货" else "收货"}${process.boxes}箱，查看任务收付与业务明细", onRecords)
    }

    /**
     * Each row has three children: the fixed-width time column, the main text taking the leftover
     * width, and the trailing view at its natural size. A textSize of 14f also marks the first
     * row.
     */
    private fun row(
        time: String,
        timeDescription: String,
        text: String,
        trailing: TextView,
        textSize: Float = 14f
    ) = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 任务首行（14sp）最小高度为 28dp，其余行不限制最小高度。
        minimumHeight = if (textSize == 14f) dp(context, 28) else 0
        // Baseline alignment is turned off so the 12sp time and the 13 or 14sp text centre by
        // gravity rather than lining up their baselines.
        isBaselineAligned = false
        addView(context.statisticsText(time, false, 12f).apply {
            setPadding(0, 0, 0, 0)
            includeFontPadding = false
            isSingleLine = true
            // Only HH:mm is visible in the column, while the content description carries the full
            // start or end text.
            contentDescription = timeDescription
            setTextColor(context.getColor(R.color.secondary_text))
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }, LayoutParams(timeColumnWidth, LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(context, 10) })
        // Zero width with weight 1 lets this text absorb the remaining space. Single-line end
        // ellipsizing truncates long names instead of pushing the trailing label out of the row.
        // The full text stays in the content description.
        addView(context.statisticsText(text, false, textSize).apply { setPadding(0, 0, 0, 0); includeFontPadding = false; if (textSize == 14f) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); isSingleLine = true; ellipsize = TextUtils.TruncateAt.END; setTextColor(context.getColor(R.color.delivery_control_navy)); contentDescription = text }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(context, 8) })
        addView(trailing, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Formats value as HH:mm in the card's timezone. If statisticsTime yields its missing-data
     * text, this shortens it to 缺失 so it fits the narrow column.
     */
    private fun clock(value: String?): String = statisticsTime(value, timezone, "HH:mm").let { if (it == "时间资料缺失") "缺失" else it }
}
