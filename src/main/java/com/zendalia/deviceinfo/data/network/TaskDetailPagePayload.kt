/*
 * Holds one page of task detail for a store, user, task and tab, serialized with
 * kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * content accepts any JSON shape; header defaults to null, so input without it still decodes.
 */
@Serializable
data class TaskDetailPagePayload(
    val storeId: String,
    val userId: String,
    val taskKey: String,
    val taskType: String,
    val businessDate: String,
    val snapshotAt: String,
    val tab: String,
    val nextCursor: String,
    val content: JsonElement,
    val header: TaskDetailHeaderPayload? = null,
)
