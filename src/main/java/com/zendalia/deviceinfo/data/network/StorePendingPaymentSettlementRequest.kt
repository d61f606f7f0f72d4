/*
 * Serializable holder pairing a client request id and payment id with the payment's reason and
 * expected details.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Null-default fields are left out of encoded output unless the Json configuration enables
 * encodeDefaults.
 */
@Serializable
data class StorePendingPaymentSettlementRequest(
    val clientRequestId: String,
    val paymentId: String,
    val paymentReason: String,
    val expectedAmount: String,
    val expectedPaymentMethod: String,
    val expectedPaymentVersion: Long? = null,
    val settlementFundMethod: String? = null
)
