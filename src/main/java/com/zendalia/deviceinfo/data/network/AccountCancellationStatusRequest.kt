/*
 * Pairs a client request id with a receipt token, both serializable through kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountCancellationStatusRequest(
    val clientRequestId: String,
    val receiptToken: String,
)
