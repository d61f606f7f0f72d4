/*
 * Serializable record of one part of a combined payment; amount stays text, and a missing key or
 * name decodes as empty.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryCombinedPayment(
    val methodType: String,
    val amount: String,
    val paymentMethodKey: String = "",
    val paymentMethodName: String = "",
)
