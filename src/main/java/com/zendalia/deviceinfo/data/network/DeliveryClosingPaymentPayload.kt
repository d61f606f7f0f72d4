/*
 * Holds one payment method's three amounts as text, for kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Amounts are strings, so they serialize as given, with no numeric conversion.
 */
@Serializable
data class DeliveryClosingPaymentPayload(
    val methodType: String,
    val methodName: String,
    val receivedAmount: String,
    val pendingAmount: String,
    val ledgerAmount: String,
)
