/*
 * Serializable record of one location sample with its id, sequence number, coordinates, accuracy
 * and capture time.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TaskLocationSamplePayload(
    val sampleId: String,
    val sequence: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val capturedAt: String,
)
