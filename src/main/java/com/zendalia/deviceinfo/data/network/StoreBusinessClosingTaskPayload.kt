/*
 * Serializable task record linking a task to its business process and assigned user.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * assignedUserName is the only field with a default, so it alone may be absent when decoded.
 */
@Serializable
data class StoreBusinessClosingTaskPayload(
    val taskKey: String,
    val businessProcessKey: String,
    val taskType: String,
    val assignedUserId: String,
    val assignedUserName: String = "",
    val status: String
)
