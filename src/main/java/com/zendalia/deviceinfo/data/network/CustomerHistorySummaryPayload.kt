/*
 * Serializable availability flag plus a count that may be null but must still be present.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerHistorySummaryPayload(
    val available: Boolean,
    val totalCount: Long?
)
