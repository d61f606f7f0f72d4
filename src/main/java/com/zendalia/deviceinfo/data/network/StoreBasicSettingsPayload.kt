/*
 * Serializable store settings record: box weight kept as a String, plus the updating user's id and
 * the update time.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreBasicSettingsPayload(
    val storeId: String,
    val boxWeightKg: String,
    val updatedByUserId: String,
    val updatedAt: String,
)
