/*
 * Serializable closing-check data: counts per string key, a pending review count and a list of
 * running task payloads.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreBusinessClosingCheckPayload(
    val todoCounts: Map<String, Long>,
    val pendingReviewCount: Long,
    val runningTasks: List<StoreBusinessClosingTaskPayload>,
)
