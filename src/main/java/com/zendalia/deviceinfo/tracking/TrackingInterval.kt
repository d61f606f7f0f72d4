/*
 * Serializable time span with optional step count and walking flag; complete defaults to true.
 */
package com.zendalia.deviceinfo.tracking

import kotlinx.serialization.Serializable

@Serializable
data class TrackingInterval(
    val start: Long,
    val end: Long,
    val steps: Long? = null,
    val walking: Boolean? = null,
    val complete: Boolean = true
)
