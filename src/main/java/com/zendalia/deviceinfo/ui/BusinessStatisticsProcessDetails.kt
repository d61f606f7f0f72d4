/*
 * Shows an expandable detail panel for one process: a header, actual boxes, income and expense
 * side by side, start and end times, and a toggle. The expanded flag is the only state. Each
 * toggle rebuilds every child through render and then calls onContentChanged so the owner can
 * react to the new size. When expanded, the panel also lists the initial handover, each
 * replenishment as before-to-after deltas, and the final or current on-board balance.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.BusinessStatisticsPreparation
import com.zendalia.deviceinfo.data.network.BusinessStatisticsProcess

import java.math.BigDecimal

internal class BusinessStatisticsProcessDetails(
    context: Context,
    private val process: BusinessStatisticsProcess,
    private val timezone: String,
    private val onContentChanged: () -> Unit
) : LinearLayout(context) {
    /**
     * The panel starts collapsed; only the toggle action flips this flag, and render reads it.
     */
    private var expanded = false
    private val visuals = BusinessStatisticsCardVisuals
    private val delivery = process.taskType == "DELIVERY"

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
        setBackgroundColor(context.getColor(R.color.card_background))
        render()
    }

    private fun render() {
        // Clearing first keeps repeated renders from stacking duplicate rows.
        removeAllViews()
        addView(visuals.text(context, "${if (delivery) "送货任务" else "进货任务"} · ${process.userName} · ${businessStatisticsLabel(process.status)}", true))
        addView(visuals.text(context, "实际${if (delivery) "送货" else "收货"} ${process.boxes} 箱"))
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(visuals.text(context, "实收 ${statisticsMoney(process.income)}"), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                addView(visuals.text(context, "实付 ${statisticsMoney(process.expense)}"), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
        )
        // End resolution mirrors the card: stoppedAt first, then completedAt.
        val end = process.stoppedAt ?: process.completedAt
        val endDisplay = end?.let { statisticsTime(it, timezone) } ?: if (process.status == "CANCELLED") "已取消，时间资料缺失" else "未结束"
        addView(visuals.text(context, "开始：${statisticsTime(process.startedAt, timezone)}\n结束：$endDisplay", secondary = true))
        addView(
            visuals.action(context, if (expanded) "收起装车与结余 ▴" else "展开装车与结余 ▾") {
                expanded = !expanded
                render()
                // This runs after render, so the callback sees the rebuilt content.
                onContentChanged()
            }
        )
        if (expanded) addHandover()
    }

    private fun addHandover() {
        // A missing initial snapshot produces an explicit notice rather than an absent line.
        addView(visuals.text(context, process.initial?.let { "${if (delivery) "初始装车" else "初始数据"}：${preparation(it)}" } ?: "初始交接资料缺失"))
        // Replenishments are numbered from 1, and each shows after minus before. For example,
        // goods 10 to 14 prints 整箱 4 箱. Cash strings are subtracted as BigDecimal for exact
        // decimals, so "100.50" to "80" gives -20.50; a non-numeric string makes BigDecimal throw
        // NumberFormatException.
        process.replenishments.forEachIndexed { index, item ->
            addView(
                visuals.text(
                    context,
                    "补货 ${index + 1} · ${statisticsTime(item.occurredAt, timezone)}\n" +
                        "整箱 ${item.after.goodsBoxes - item.before.goodsBoxes} 箱 · 空箱 ${item.after.emptyBoxes - item.before.emptyBoxes} 个 · 现金变动 ${statisticsMoney(BigDecimal(item.after.cashAmount).subtract(BigDecimal(item.before.cashAmount)).toPlainString())}"
                )
            )
        }
        // A process counts as ended if either timestamp exists or it is CANCELLED, which picks the
        // final-balance label over the current on-board label.
        val endedProcess = process.stoppedAt != null || process.completedAt != null || process.status == "CANCELLED"
        addView(visuals.text(context, (if (endedProcess) "结束结余" else "当前随车结余") + "：${preparation(process.balance)}"))
    }

    private fun preparation(value: BusinessStatisticsPreparation): String =
        "整箱 ${value.goodsBoxes} 箱 · 空箱 ${value.emptyBoxes} 个 · 现金 ${statisticsMoney(value.cashAmount)}"
}
