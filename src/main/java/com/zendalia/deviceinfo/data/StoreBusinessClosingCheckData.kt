/*
 * Summarizes the checks made before business closing.
 */
package com.zendalia.deviceinfo.data

data class StoreBusinessClosingCheckData(
    val todoCounts: Map<String, Long>,
    val pendingReviewCount: Long,
    val runningTasks: List<StoreBusinessClosingTaskData>,
) {
    val hasBlockers: Boolean
        get() = pendingReviewCount > 0L || todoCounts.values.any { it > 0L }
}
