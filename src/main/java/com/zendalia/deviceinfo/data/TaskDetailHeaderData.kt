/*
 * Bundles a task and its statistics for a detail header, where preparation history, temporary
 * balance totals and review summary may be absent.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.TaskDetailBalanceTotalsPayload
import com.zendalia.deviceinfo.data.network.TaskDetailStatisticsPayload

data class TaskDetailHeaderData(
    val task: StoreTaskData,
    val statistics: TaskDetailStatisticsPayload,
    val preparation: DeliveryPreparationHistoryData?,
    val temporaryBalances: TaskDetailBalanceTotalsPayload?,
    val reviewSummary: TaskReviewSummary? = null
)
