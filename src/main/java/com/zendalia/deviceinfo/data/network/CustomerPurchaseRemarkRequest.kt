/*
 * Serializable payload that pairs a remark with a client request id and an expected version.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerPurchaseRemarkRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val remark: String
)
