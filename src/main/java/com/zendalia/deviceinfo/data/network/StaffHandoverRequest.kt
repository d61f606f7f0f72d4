/*
 * Serializable request body carrying expected store and account ids, a collector id, a client
 * request id, receipt ids and an all flag.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffHandoverRequest(
    val expectedStoreId: String,
    val expectedAccountId: String,
    val collectorId: String,
    val clientRequestId: String,
    val receiptIds: List<String>,
    val all: Boolean
)
