/*
 * Serializable holder for two Long values, utc and mono.
 */
package com.zendalia.deviceinfo.tracking

import kotlinx.serialization.Serializable

@Serializable
data class TrackingMoment(
    val utc: Long,
    val mono: Long
)
