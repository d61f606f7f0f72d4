/*
 * Holds one task record as an immutable value, with optional coordinates, serializable through
 * kotlinx.serialization.
 */
package com.zendalia.deviceinfo.nearby

import kotlinx.serialization.Serializable

/**
 * Latitude and longitude may be null, and no field has a default value.
 */
@Serializable
data class NearbyTask(
    val taskKey: String,
    val version: Long,
    val group: String,
    val priority: String,
    val baselineOrder: Long,
    val latitude: Double?,
    val longitude: Double?,
    val protected: Boolean,
    val pinToken: String,
)
