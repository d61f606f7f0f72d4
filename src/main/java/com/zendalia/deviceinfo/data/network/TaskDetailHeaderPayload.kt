/*
 * Bundles a task with its statistics and optional temporary balance totals for serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Input without temporaryBalances still decodes, because the field defaults to null.
 */
@Serializable
data class TaskDetailHeaderPayload(
    val task: StoreTaskPayload,
    val statistics: TaskDetailStatisticsPayload,
    val temporaryBalances: TaskDetailBalanceTotalsPayload? = null,
)
