/*
 * Carries one store's browse data for a business date, with summaries, counts and pages held in
 * string-keyed maps.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only summaries has no default, so decoding fails when it is absent.
 */
@Serializable
data class CustomerBrowsePagePayload(
    val storeId: String,
    val businessDate: String,
    val directory: StoreCustomerGroupListPayload? = null,
    val summaries: Map<String, StoreCustomerPageSummaryPayload>,
    val matchedCounts: Map<String, Long> = emptyMap(),
    val pages: Map<String, StoreCustomerListPayload> = emptyMap()
)
