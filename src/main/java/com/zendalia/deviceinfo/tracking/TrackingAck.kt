/*
 * Serializable reply to a batch, splitting its receipts into accepted and rejected lists.
 */
package com.zendalia.deviceinfo.tracking

import kotlinx.serialization.Serializable

@Serializable
data class TrackingAck(
    val batchId: String,
    val accepted: List<TrackingReceipt>,
    val rejected: List<TrackingReceipt>,
)
