/*
 * Summarizes one store activity task: its type, status, assignee, progress and stage.
 */
package com.zendalia.deviceinfo.data

data class StoreActivitySummaryData(
    val taskKey: String,
    val taskType: String,
    val status: String,
    val assignedEmployeeName: String,
    val activityProgress: Int,
    val activityStage: String,
)
