/*
 * A serializable page of tracking records for one task.
 */
package com.zendalia.deviceinfo.tracking

import kotlinx.serialization.Serializable

/**
 * Only bookkeepingRecords may be missing when decoding, in which case it is null; every other
 * field is required.
 */
@Serializable
data class TrackingPage(
    val taskKey: String,
    val records: List<TrackingRecord>,
    val nextCursor: Long,
    val hasMore: Boolean,
    val routeAvailableSince: String,
    val serverTime: String,
    val bookkeepingRecords: List<TrackingBookkeeping>? = null,
)
