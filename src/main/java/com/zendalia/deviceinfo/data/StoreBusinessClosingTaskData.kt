/*
 * Describes one task within a business process, with its assignee and status.
 */
package com.zendalia.deviceinfo.data

data class StoreBusinessClosingTaskData(
    val taskKey: String,
    val businessProcessKey: String,
    val taskType: String,
    val assignedUserId: String,
    val assignedUserName: String,
    val status: String,
)
