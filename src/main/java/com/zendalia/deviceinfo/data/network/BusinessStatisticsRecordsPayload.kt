/*
 * Holds one page of a store's business statistics records, with a next-page cursor and a total
 * count.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * closedAt is the only field with a default, so decoding accepts input without it and sets it to
 * null.
 */
@Serializable
data class BusinessStatisticsRecordsPayload(
    val storeId: String,
    val businessKey: String,
    val status: String,
    val startedAt: String,
    val closedAt: String? = null,
    val snapshotAt: String,
    val businessTimezone: String,
    val activeBusinessKey: String,
    val records: List<BusinessStatisticsRecord>,
    val nextCursor: String,
    val total: Int
)
