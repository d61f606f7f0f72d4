/*
 * Decoded page of store customers; defaults on every field let responses missing any key still
 * decode.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerListPayload(
    val matchedCount: Long? = null,
    val customers: List<StoreCustomerSummaryPayload> = emptyList(),
    val nextCursor: String? = null,
    val summary: StoreCustomerPageSummaryPayload? = null,
)
