/*
 * Holds one cached store task as an immutable value: its identifiers, status and progress, carried
 * and initial box and cash figures, latest location and tracking data, and lifecycle timestamps.
 */
package com.zendalia.deviceinfo.data.local

/**
 * As a data class, instances compare by every field and are changed through copy. The defaulted
 * fields may be omitted, but cancellationReason, startedAt, completedAt and cancelledAt have no
 * defaults and must be passed, even as null. Cash amounts and timestamps are kept as strings, with
 * amounts defaulting to "0".
 */
data class StoreTaskCacheEntity(
    val taskKey: String,
    val accountId: String,
    val storeId: String,
    val businessProcessKey: String,
    val serverTaskId: String,
    val childProcessId: String,
    val childProcessKey: String,
    val taskType: String,
    val status: String,
    val progress: Int,
    val activityProgress: Int = 0,
    val assignedEmployeeName: String = "",
    val activityStage: String = "",
    val version: Long,
    val cancellationReason: String?,
    val carriedGoodsBoxes: Int = 0,
    val carriedChangeAmount: String = "0",
    val carriedEmptyBoxes: Int = 0,
    val carriedCashAmount: String = "0",
    val initialEmptyBoxes: Int = 0,
    val initialCashAmount: String = "0",
    val preparationSource: String = "LEGACY_DEFAULTED",
    val latestLatitude: Double? = null,
    val latestLongitude: Double? = null,
    val latestAccuracyMeters: Double? = null,
    val locationCapturedAt: String? = null,
    val locationSyncedAt: String? = null,
    val locationLastSequence: Long = 0,
    val trackingStatus: String = "UNAVAILABLE",
    val travelledDistanceMeters: Long = 0,
    val createdAt: String,
    val startedAt: String?,
    val completedAt: String?,
    val cancelledAt: String?,
    val updatedAt: String,
    val taskNumber: String = ""
)
