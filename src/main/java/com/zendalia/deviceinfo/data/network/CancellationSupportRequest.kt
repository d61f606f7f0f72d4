/*
 * Serializable request body in which only clientRequestId and receiptToken are required, while the
 * other fields default to empty text or zero.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CancellationSupportRequest(
    val clientRequestId: String,
    val receiptToken: String,
    val messageId: String = "",
    val content: String = "",
    val expectedVersion: Long = 0L,
)
