/*
 * Serializable statistics of one user's tasks in a store for a month, with an overall total plus
 * per-day entries.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeTaskStatistics(
    val storeId: String,
    val userId: String,
    val month: String,
    val today: String,
    val businessTimezone: String,
    val missingStopCount: Long,
    val total: EmployeeTaskDay,
    val days: List<EmployeeTaskDay>,
)
