/*
 * Groups two running flags, an optional current task and a count of completed tasks.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * With no default value, currentTask must still appear when decoding, even if null.
 */
@Serializable
data class PurchaseHomeHeader(
    val businessRunning: Boolean,
    val otherTaskRunning: Boolean,
    val currentTask: PurchaseHomeTask?,
    val completedTaskCount: Long,
)
