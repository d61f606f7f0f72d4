/*
 * Serializable result pairing a release record with its store task.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Missing payment fields decode to their defaults.
 */
@Serializable
data class PurchaseEmptyBoxReleaseResultPayload(
    val record: PurchaseEmptyBoxReleasePayload,
    val task: StoreTaskPayload,
    val createdStorePaymentRequest: Boolean = false,
    val cashReservedAmount: String = "0.00",
    val paymentRequestStatus: String = "",
)
