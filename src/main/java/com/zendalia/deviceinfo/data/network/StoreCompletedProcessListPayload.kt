/*
 * Serializable network payload listing a store's completed process summaries for one business
 * date.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Processes defaults to empty, so JSON without that field still decodes.
 */
@Serializable
data class StoreCompletedProcessListPayload(
    val storeId: String,
    val businessDate: String,
    val businessTimezone: String,
    val processes: List<StoreCompletedProcessSummaryPayload> = emptyList(),
)
