/*
 * Holds one store's business-day history for kotlinx serialization: day counts, opening and
 * closing points, remarks and employees.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * With no renaming, property names are used as the serialized keys.
 */
@Serializable
data class BusinessHistoryPayload(
    val storeId: String,
    val date: String,
    val today: String,
    val businessTimezone: String,
    val snapshotAt: String,
    val processCount: Int,
    val unclosedCount: Int,
    val opening: BusinessHistoryPoint,
    val closing: BusinessHistoryPoint,
    val remarks: List<BusinessHistoryRemark>,
    val employees: List<BusinessHistoryEmployee>,
)
