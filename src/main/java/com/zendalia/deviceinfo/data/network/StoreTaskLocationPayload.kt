/*
 * Serializable location fix for a store task; absent syncedAt decodes as null, absent lastSequence
 * as zero.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreTaskLocationPayload(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val capturedAt: String,
    val syncedAt: String? = null,
    val lastSequence: Long = 0,
)
