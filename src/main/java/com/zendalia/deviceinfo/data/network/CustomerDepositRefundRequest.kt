/*
 * Serializable payload carrying a request id, an expected balance version and a refund amount kept
 * as text.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerDepositRefundRequest(
    val clientRequestId: String,
    val expectedBalanceVersion: Long,
    val refundAmount: String
)
