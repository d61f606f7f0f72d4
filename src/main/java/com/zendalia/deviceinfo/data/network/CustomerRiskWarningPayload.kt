/*
 * Serializable payload pairing a store id with status and message text.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerRiskWarningPayload(
    val storeId: String,
    val status: String,
    val message: String
)
