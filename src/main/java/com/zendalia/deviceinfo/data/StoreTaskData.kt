/*
 * Holds one store task as an immutable value: its identifiers, type and status, progress counters,
 * carried goods and cash, latest location fix and tracking totals, and lifecycle timestamps.
 */
package com.zendalia.deviceinfo.data

/**
 * When omitted, initialEmptyBoxes and initialCashAmount take the carried values given in the same
 * call, so carriedEmptyBoxes = 3 yields initialEmptyBoxes = 3. Generated equals and copy cover
 * every field, including these defaulted ones.
 */
data class StoreTaskData(
    val id: String,
    val taskKey: String,
    val storeId: String,
    val businessProcessKey: String,
    val childProcessId: String,
    val childProcessKey: String,
    val taskType: String,
    val status: String,
    val progress: Int,
    val activityProgress: Int,
    val version: Long,
    val cancellationReason: String?,
    val carriedGoodsBoxes: Int,
    val carriedChangeAmount: String,
    val carriedEmptyBoxes: Int,
    val carriedCashAmount: String,
    val preparationSource: String,
    val latestLatitude: Double?,
    val latestLongitude: Double?,
    val latestAccuracyMeters: Double?,
    val locationCapturedAt: String?,
    val locationSyncedAt: String?,
    val locationLastSequence: Long,
    val trackingStatus: String,
    val travelledDistanceMeters: Long,
    val createdAt: String,
    val startedAt: String?,
    val completedAt: String?,
    val cancelledAt: String?,
    val updatedAt: String,
    val assignedEmployeeName: String = "",
    val activityStage: String = "",
    val initialEmptyBoxes: Int = carriedEmptyBoxes,
    val initialCashAmount: String = carriedCashAmount,
    val assignedUserId: String = "",
    val taskNumber: String = "",
)
