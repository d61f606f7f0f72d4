/*
 * Holds one fund transfer request as a kotlinx-serializable value, with the amount kept as a
 * string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class FundTransferRequest(
    val clientRequestId: String,
    val from: String,
    val to: String,
    val amount: String,
    val remark: String,
    val expectedFundVersion: Long,
    val expectedStoreId: String,
    val expectedAccountId: String,
)
