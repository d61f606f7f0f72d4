/*
 * Serializable payload holding a token, a mode string and a lease length in whole seconds.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PaymentInterlockPayload(
    val token: String,
    val mode: String,
    val leaseSeconds: Int
)
