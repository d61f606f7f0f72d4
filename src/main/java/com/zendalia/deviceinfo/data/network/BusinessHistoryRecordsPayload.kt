/*
 * Serializable result of BusinessHistorySource.records, holding one store's records and tasks for
 * a date and tab, plus total and nextCursor.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails unless every field is present and non-null.
 */
@Serializable
data class BusinessHistoryRecordsPayload(
    val storeId: String,
    val date: String,
    val today: String,
    val businessTimezone: String,
    val snapshotAt: String,
    val tab: String,
    val records: List<BusinessStatisticsRecord>,
    val tasks: List<BusinessHistoryTask>,
    val total: Int,
    val nextCursor: String
)
