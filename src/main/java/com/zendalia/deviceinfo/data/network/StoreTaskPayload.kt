/*
 * Describes one store task as a serializable record, bundling its identity, assignment, status and
 * progress, preparation details, tracking data and lifecycle timestamps in one immutable value.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A property with a default may be missing from incoming JSON and then takes that default, so only
 * the non-defaulted ones such as id, taskKey, status, progress, version, createdAt and updatedAt
 * are required; timestamps and status values stay plain strings.
 */
@Serializable
data class StoreTaskPayload(
    val authorizationSnapshot: JsonObject = JsonObject(emptyMap()),
    val id: String,
    val taskKey: String,
    val storeId: String,
    val businessProcessId: String,
    val businessProcessKey: String,
    val childProcessId: String,
    val childProcessKey: String,
    val assignedUserId: String,
    val assignedEmployeeName: String? = null,
    val taskType: String,
    val status: String,
    val progress: Int,
    val activityProgress: Int? = null,
    val activityStage: String? = null,
    val version: Long,
    val cancellationReason: String? = null,
    val preparation: StoreTaskPreparationPayload = StoreTaskPreparationPayload(),
    val initialEmptyBoxes: Int? = null,
    val initialCashAmount: String? = null,
    val preparationSource: String = "LEGACY_DEFAULTED",
    val latestLocation: StoreTaskLocationPayload? = null,
    val trackingStatus: String = "UNAVAILABLE",
    val travelledDistanceMeters: Long = 0,
    val createdAt: String,
    val startedAt: String? = null,
    val completedAt: String? = null,
    val cancelledAt: String? = null,
    val updatedAt: String,
    val deliveryPreparation: DeliveryPreparationHistoryPayload? = null,
    val taskNumber: String = "",
    val reviewerName: String = ""
)
