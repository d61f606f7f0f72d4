/*
 * Serializable payload of request id, task key and expected version; confirmedUnpaid defaults to
 * false.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchasePrepaymentCancellationRequest(
    val clientRequestId: String,
    val taskKey: String,
    val expectedVersion: Long,
    val confirmedUnpaid: Boolean = false,
)
