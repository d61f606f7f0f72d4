/*
 * The preparation row under a delivery run's statistics: what the run set out with (goods boxes,
 * empty boxes, cash), then one line per replenishment adjustment, oldest first, with its time in the
 * run's timezone and the values before and after it.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.DeliveryClosingPreparationData
import com.zendalia.deviceinfo.data.DeliveryPreparationHistoryData
import java.time.format.DateTimeFormatter
import java.util.Locale

internal fun deliveryPreparationStatisticsContent(
    context: Context,
    data: DeliveryPreparationHistoryData,
): View = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    tag = "delivery.preparation"
    setPadding(dp(12), dp(6), dp(12), dp(8))
    val initial = data.initialLoading
    addView(LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        listOf(
            "${context.getString(R.string.task_preparation_goods)} ${initial.goodsBoxes}箱",
            "${context.getString(R.string.task_preparation_empty_boxes)} ${initial.emptyBoxes}个",
            "${context.getString(R.string.task_preparation_cash)} ${formatStoreDailyBalanceMoney(initial.cashAmount)}",
        ).forEach { value ->
            addView(TextView(context).apply {
                text = value
                gravity = Gravity.CENTER
                textSize = 13f
                maxLines = 1
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.primary_text))
            }, LinearLayout.LayoutParams(0, dp(30), 1f))
        }
    })
    val formatter = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)
    data.replenishments.sortedBy { it.createdAt }.forEach { replenishment ->
        addView(TextView(context).apply {
            text = "${replenishment.createdAt.atZone(data.timezone).format(formatter)} " +
                "${context.getString(R.string.action_replenishment_adjustment)}：" +
                "${preparationText(replenishment.before)} → ${preparationText(replenishment.after)}"
            textSize = 12f
            setTextColor(context.getColor(R.color.secondary_text))
        }, matchWidthWrapHeightParams().withTopMargin(dp(2)))
    }
}

private fun preparationText(value: DeliveryClosingPreparationData): String =
    "货 ${value.goodsBoxes} 箱 · 空箱 ${value.emptyBoxes} 个 · 现金 ${formatStoreDailyBalanceMoney(value.cashAmount)}"
