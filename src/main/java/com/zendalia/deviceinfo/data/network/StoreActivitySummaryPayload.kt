/*
 * Immutable summary of one store task's activity, encoded and decoded through
 * kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Property names become serialized field names, so renaming one changes the encoded form.
 */
@Serializable
data class StoreActivitySummaryPayload(
    val taskKey: String,
    val taskType: String,
    val status: String,
    val assignedEmployeeName: String,
    val activityProgress: Int,
    val activityStage: String
)
