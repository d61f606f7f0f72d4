/*
 * Pairs a temporary balance record with a task payload; decoding requires both.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreTaskTemporaryBalanceResultPayload(
    val record: StoreTaskTemporaryBalancePayload,
    val task: StoreTaskPayload
)
