/*
 * Builds the four statistic tiles for the purchase page from a list of store tasks.
 * purchaseTaskStatistics reduces the tasks to a summary: carried goods boxes, empty boxes and cash
 * from one active purchase task, plus a count of completed purchase tasks.
 * createPurchaseStatisticItems turns that summary into localized tiles, and
 * createPurchaseStatistics chains the two steps.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreTaskData

internal fun purchaseTaskStatistics(tasks: List<StoreTaskData>): PurchaseTaskStatistics {
    // Takes the first matching task only. With several active purchase tasks the later ones are
    // ignored, and with none all three carried fields are null.
    val activeTask = tasks.firstOrNull { task ->
        task.taskType == "PURCHASE" && task.status in setOf("PENDING", "IN_PROGRESS", "PENDING_REVIEW")
    }
    return PurchaseTaskStatistics(
        carriedGoodsBoxes = activeTask?.carriedGoodsBoxes?.toLong(),
        carriedEmptyBoxes = activeTask?.carriedEmptyBoxes?.toLong(),
        carriedCashAmount = activeTask?.carriedCashAmount,
        completedTaskCount = tasks.count { task ->
            task.taskType == "PURCHASE" && task.status == "COMPLETED"
        }.toLong()
    )
}

internal fun createPurchaseStatistics(
    context: Context,
    tasks: List<StoreTaskData> = emptyList()
): List<PageStatisticItem> = createPurchaseStatisticItems(
    context = context,
    statistics = purchaseTaskStatistics(tasks)
)

internal fun createPurchaseStatisticItems(
    context: Context,
    statistics: PurchaseTaskStatistics
): List<PageStatisticItem> {
    // Tile order is fixed: goods boxes, empty boxes, cash amount, then completed tasks. The cash
    // tile goes through statisticDecimal, while the other three go through statisticCount.
    return listOf(
        PageStatisticItem(
            label = context.getString(R.string.statistics_purchase_current_goods),
            value = context.statisticCount(
                statistics.carriedGoodsBoxes,
                R.string.statistics_boxes_value
            ),
            iconRes = R.drawable.ic_statistics_remaining_boxes,
            iconTintColorRes = R.color.delivery_statistics_remaining
        ),
        PageStatisticItem(
            label = context.getString(R.string.statistics_purchase_remaining_empty_boxes),
            value = context.statisticCount(
                statistics.carriedEmptyBoxes,
                R.string.statistics_count_value
            ),
            iconRes = R.drawable.ic_empty_package_box,
            iconTintColorRes = R.color.delivery_statistics_empty
        ),
        PageStatisticItem(
            label = context.getString(R.string.statistics_purchase_pending_customers),
            value = context.statisticDecimal(
                statistics.carriedCashAmount,
                R.string.statistics_money_value
            ),
            iconRes = R.drawable.ic_action_temporary_balance,
            iconTintColorRes = R.color.action_replenishment_adjustment
        ),
        PageStatisticItem(
            label = context.getString(R.string.statistics_purchase_completed_receipts),
            value = context.statisticCount(
                statistics.completedTaskCount,
                R.string.statistics_task_value
            ),
            iconRes = R.drawable.ic_statistics_delivered_customers,
            iconTintColorRes = R.color.delivery_statistics_customers
        )
    )
}
