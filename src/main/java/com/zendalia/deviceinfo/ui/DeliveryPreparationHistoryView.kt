/*
 * What a delivery run set out with and how it was adjusted: the initial loading (goods boxes,
 * empty boxes, cash) and then each replenishment adjustment in order, as before and after values
 * with the time it was made in the run's timezone.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.DeliveryClosingPreparationData
import com.zendalia.deviceinfo.data.DeliveryPreparationHistoryData
import java.time.format.DateTimeFormatter
import java.util.Locale

internal class DeliveryPreparationHistoryView(
    context: Context,
    history: DeliveryPreparationHistoryData,
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        setPadding(dp(12), dp(10), dp(12), dp(10))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 8, R.color.delivery_card_border)
        addView(text(context.getString(R.string.delivery_handover_loading_title), 14f, R.color.primary_text, bold = true))
        addView(text(describe(history.initialLoading), 13f, R.color.primary_text), matchWidthWrapHeightParams().withTopMargin(dp(4)))
        addView(
            text(context.getString(R.string.delivery_handover_replenishment_count, history.replenishments.size), 13f, R.color.secondary_text),
            matchWidthWrapHeightParams().withTopMargin(dp(8))
        )
        if (history.replenishments.isEmpty()) {
            addView(text(context.getString(R.string.delivery_handover_no_replenishment), 12f, R.color.secondary_text))
        }
        history.replenishments.sortedBy { it.createdAt }.forEach { replenishment ->
            val time = replenishment.createdAt.atZone(history.timezone).format(TIME_FORMATTER)
            addView(
                text(
                    "$time ${context.getString(R.string.action_replenishment_adjustment)}：" +
                        "${describe(replenishment.before)} → ${describe(replenishment.after)}",
                    12f,
                    R.color.primary_text
                ),
                matchWidthWrapHeightParams().withTopMargin(dp(4))
            )
        }
    }

    private fun describe(value: DeliveryClosingPreparationData): String =
        "货 ${value.goodsBoxes} 箱 · 空箱 ${value.emptyBoxes} 个 · 现金 ${formatStoreDailyBalanceMoney(value.cashAmount)}"

    private fun text(value: String, size: Float, colorRes: Int, bold: Boolean = false): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(colorRes))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private companion object {
        val TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)
    }
}
