/*
 * Serializable wrapper for temporary balance records; a missing records field decodes to an empty
 * list.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreTaskTemporaryBalanceListPayload(
    val records: List<StoreTaskTemporaryBalancePayload> = emptyList()
)
