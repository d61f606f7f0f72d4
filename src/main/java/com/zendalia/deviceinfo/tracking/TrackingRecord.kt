/*
 * Holds one tracked interval's timing, stop and customer fields, optional location fix and
 * activity measures as a serializable value; only kind and startedAt are required.
 */
package com.zendalia.deviceinfo.tracking

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields take these defaults, so input without an id gets a fresh
 * trackingId() value and starts at revision 1.
 */
@Serializable
data class TrackingRecord(
    val id: String = trackingId(),
    val revision: Long = 1,
    val kind: String,
    val timeQuality: String = "",
    val stopConfirmed: Boolean? = null,
    val visitContext: TrackingVisitContext? = null,
    val startedAt: String,
    val endedAt: String? = null,
    val stopId: String = "",
    val customerId: String = "",
    val customerName: String = "",
    val operation: String = "",
    val sourceKey: String = "",
    val location: TrackingFix? = null,
    val durationMillis: Long? = null,
    val steps: Long? = null,
    val walkingMillis: Long? = null,
    val motion: String = "UNKNOWN",
    val quality: String = "INCOMPLETE",
    val endReason: String = "",
)
