/*
 * Describes one serializable store-task assignee record.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Missing employeeId, permissions or isPrimaryUser decode as null, empty, false.
 */
@Serializable
data class StoreTaskAssigneePayload(
    val userId: String,
    val employeeId: String? = null,
    val displayName: String,
    val phone: String,
    val memberRole: String,
    val permissions: List<String> = emptyList(),
    val isPrimaryUser: Boolean = false
)
