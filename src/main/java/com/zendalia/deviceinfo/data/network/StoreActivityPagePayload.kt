/*
 * Serializable page of store activity summaries, where nextCursor is optional and decodes to null
 * when omitted.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreActivityPagePayload(
    val items: List<StoreActivitySummaryPayload>,
    val nextCursor: String? = null,
)
