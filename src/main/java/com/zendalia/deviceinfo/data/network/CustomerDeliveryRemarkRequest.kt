/*
 * Serializable payload holding a remark string, a client request id and an expected version.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerDeliveryRemarkRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val remark: String
)
