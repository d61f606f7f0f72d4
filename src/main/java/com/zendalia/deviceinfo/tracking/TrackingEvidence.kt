/*
 * The "serviceEvidence" of a tracked business write: the device session, the task, and the stop
 * and segment frozen when the write was prepared.
 */
package com.zendalia.deviceinfo.tracking

import kotlinx.serialization.Serializable

@Serializable
data class TrackingEvidence(
    val deviceSessionId: String,
    val taskKey: String,
    val stop: TrackingRecord,
    val segment: TrackingRecord,
)
