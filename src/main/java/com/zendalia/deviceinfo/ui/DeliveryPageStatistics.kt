/*
 * Builds the four statistic tiles of the delivery page, the twin of the purchase page's tiles:
 * deliveryTaskStatistics reduces the store tasks to the carried goods, empty boxes and change of
 * the one active delivery task, with the completed count the page supplies;
 * createDeliveryStatisticItems turns that summary into localized tiles, and
 * createDeliveryStatistics chains the two steps. Missing or zero values show the pending text.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreTaskData

internal fun deliveryTaskStatistics(
    tasks: List<StoreTaskData>,
    completedCustomerCount: Long?,
): DeliveryTaskStatistics {
    // The first delivery task still running is the one the carried figures describe.
    val activeTask = tasks.firstOrNull { task ->
        task.taskType == "DELIVERY" && task.status in setOf("PENDING", "IN_PROGRESS")
    }
    return DeliveryTaskStatistics(
        carriedGoodsBoxes = activeTask?.carriedGoodsBoxes?.toLong(),
        carriedEmptyBoxes = activeTask?.carriedEmptyBoxes?.toLong(),
        carriedChangeAmount = activeTask?.carriedChangeAmount,
        completedTaskCount = activeTask?.let { completedCustomerCount },
    )
}

internal fun createDeliveryStatistics(
    context: Context,
    tasks: List<StoreTaskData> = emptyList(),
    completedCustomerCount: Long? = null,
): List<PageStatisticItem> = createDeliveryStatisticItems(
    context = context,
    statistics = deliveryTaskStatistics(tasks, completedCustomerCount)
)

internal fun createDeliveryStatisticItems(
    context: Context,
    statistics: DeliveryTaskStatistics
): List<PageStatisticItem> = listOf(
    PageStatisticItem(
        label = context.getString(R.string.statistics_current_boxes),
        value = context.statisticCount(statistics.carriedGoodsBoxes, R.string.statistics_boxes_value),
        iconRes = R.drawable.ic_statistics_remaining_boxes,
        iconTintColorRes = R.color.delivery_statistics_remaining
    ),
    PageStatisticItem(
        label = context.getString(R.string.statistics_current_empty_boxes),
        value = context.statisticCount(statistics.carriedEmptyBoxes, R.string.statistics_count_value),
        iconRes = R.drawable.ic_empty_package_box,
        iconTintColorRes = R.color.delivery_statistics_empty
    ),
    PageStatisticItem(
        label = context.getString(R.string.statistics_delivery_carried_change),
        value = context.statisticDecimal(statistics.carriedChangeAmount, R.string.statistics_money_value),
        iconRes = R.drawable.ic_action_temporary_balance,
        iconTintColorRes = R.color.action_replenishment_adjustment
    ),
    PageStatisticItem(
        label = context.getString(R.string.statistics_delivery_completed_customers),
        value = context.statisticCount(statistics.completedTaskCount, R.string.statistics_count_value),
        iconRes = R.drawable.ic_statistics_delivered_customers,
        iconTintColorRes = R.color.delivery_statistics_customers
    )
)
