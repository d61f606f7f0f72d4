/*
 * Builds the four statistic tiles shown on the store page. `storeStatistics` turns raw inventory
 * values and the task list into counts. The internal `createStoreStatistics` then turns those
 * counts into titled, icon-bearing `PageStatisticItem` rows, in the order fixed by
 * `createStoreStatisticOrder`. The public overload chains the two steps, so callers pass only raw
 * data and a `Context` for resource lookup.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreInventoryValuesData
import com.zendalia.deviceinfo.data.StoreTaskData

/**
 * This list decides which tiles appear and in what sequence. The `when` in the internal
 * `createStoreStatistics` has no `else` branch, so any kind added here needs a matching branch
 * there.
 */
fun createStoreStatisticOrder(): List<StoreStatisticKind> = listOf(
    StoreStatisticKind.CURRENT_BOXES,
    StoreStatisticKind.CURRENT_EMPTY_BOXES,
    StoreStatisticKind.IN_PROGRESS_TASKS,
    StoreStatisticKind.REVIEWED_TASKS
)

/**
 * Box counts are null when `inventory` is null or when the text is not a whole number: "42" gives
 * 42, while "12.5" or "" gives null. Task counts are never null: an empty list yields 0. Tasks are
 * matched by exact status text, so [IN_PROGRESS, COMPLETED, COMPLETED, PENDING] gives 1 in
 * progress and 2 reviewed, and PENDING is ignored.
 */
fun storeStatistics(
    inventory: StoreInventoryValuesData?,
    tasks: List<StoreTaskData>
): StoreStatistics {
    return StoreStatistics(
        currentBoxes = inventory?.currentBoxes?.toLongOrNull(),
        currentEmptyBoxes = inventory?.currentEmptyBoxes?.toLongOrNull(),
        inProgressTaskCount = tasks.count { task -> task.status == "IN_PROGRESS" }
            .toLong(),
        reviewedTaskCount = tasks.count { task -> task.status == "COMPLETED" }
            .toLong()
    )
}

fun createStoreStatistics(
    context: Context,
    inventory: StoreInventoryValuesData?,
    tasks: List<StoreTaskData>
): List<PageStatisticItem> = createStoreStatistics(
    context = context,
    statistics = storeStatistics(inventory, tasks)
)

internal fun createStoreStatistics(
    context: Context,
    statistics: StoreStatistics
): List<PageStatisticItem> {
    // Each tile pairs a string title, a count formatted by `statisticCount` with a kind-specific
    // placeholder resource, and an icon with its tint colour. Both task tiles share one
    // placeholder resource.
    return createStoreStatisticOrder().map { kind ->
        when (kind) {
            StoreStatisticKind.CURRENT_BOXES -> PageStatisticItem(
                label = context.getString(R.string.statistics_current_boxes),
                value = context.statisticCount(
                    value = statistics.currentBoxes,
                    formatRes = R.string.statistics_boxes_value
                ),
                iconRes = R.drawable.ic_statistics_remaining_boxes,
                iconTintColorRes = R.color.delivery_statistics_remaining
            )

            StoreStatisticKind.CURRENT_EMPTY_BOXES -> PageStatisticItem(
                label = context.getString(R.string.statistics_current_empty_boxes),
                value = context.statisticCount(
                    value = statistics.currentEmptyBoxes,
                    formatRes = R.string.statistics_count_value
                ),
                iconRes = R.drawable.ic_empty_package_box,
                iconTintColorRes = R.color.delivery_customer_empty_value
            )

            StoreStatisticKind.IN_PROGRESS_TASKS -> PageStatisticItem(
                label = context.getString(R.string.store_statistics_in_progress_tasks),
                value = context.statisticCount(
                    value = statistics.inProgressTaskCount,
                    formatRes = R.string.statistics_task_value
                ),
                iconRes = R.drawable.ic_delivery,
                iconTintColorRes = R.color.delivery_statistics_customers
            )

            // This tile's value is `reviewedTaskCount`, which counts tasks whose status is
            // COMPLETED.
            StoreStatisticKind.REVIEWED_TASKS -> PageStatisticItem(
                label = context.getString(R.string.store_statistics_reviewed_tasks),
                value = context.statisticCount(
                    value = statistics.reviewedTaskCount,
                    formatRes = R.string.statistics_task_value
                ),
                iconRes = R.drawable.ic_todo_money_bag,
                iconTintColorRes = R.color.accent
            )
        }
    }
}
