/*
 * Serializable deduction request pairing a text amount with a request id and two expected
 * versions.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerDeliveryDepositDeductionRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val expectedBalanceVersion: Long,
    val deductionAmount: String,
)
