/*
 * Serializable body that pairs a client request id and expected version with bank account details.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffWithdrawalRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val bankAccount: String,
    val accountName: String,
    val bankName: String
)
