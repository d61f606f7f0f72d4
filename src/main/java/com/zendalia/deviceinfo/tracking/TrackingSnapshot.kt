/*
 * Holds a tracking session's whole mutable state in one serializable object, so the state can be
 * encoded and decoded as a single unit.
 */
package com.zendalia.deviceinfo.tracking

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding an empty object gives state DRIVING, empty lists and no
 * pending data, while a missing deviceSessionId gets a new trackingId() value on each decode.
 * copy() shares the three mutable lists by reference.
 */
@Serializable data class TrackingSnapshot(
    val deviceSessionId: String = trackingId(), var state: String = "DRIVING", var last: TrackingMoment? = null, var candidate: TrackingMoment? = null,
    var candidateFix: TrackingFix? = null, var departure: TrackingMoment? = null, var departureFix: TrackingFix? = null, var provisionalStop: Boolean = false, var stop: TrackingRecord? = null,
    var stopMoment: TrackingMoment? = null, var boundary: TrackingMoment? = null, var latest: TrackingFix? = null, var route: TrackingFix? = null, var previousRoute: TrackingFix? = null,
    val intervals: MutableList<TrackingInterval> = mutableListOf(), val segments: MutableList<TrackingRecord> = mutableListOf(), val closedStops: MutableList<TrackingRecord> = mutableListOf(),
    var pending: TrackingEvidence? = null, var pendingMoment: TrackingMoment? = null,
    var pendingShortStop: Boolean = false, var pendingClosure: TrackingMoment? = null, var pendingClosureReason: String = "", var pendingTailBoundary: TrackingMoment? = null,
    var pendingStop: TrackingRecord? = null,
    var stepsAvailable: Boolean = false, var motionAvailable: Boolean = false)
