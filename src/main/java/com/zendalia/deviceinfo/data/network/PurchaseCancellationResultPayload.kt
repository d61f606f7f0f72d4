/*
 * Serializable result that pairs a purchase cancellation record with a store task payload.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseCancellationResultPayload(
    val record: PurchaseCancellationPayload,
    val task: StoreTaskPayload
)
