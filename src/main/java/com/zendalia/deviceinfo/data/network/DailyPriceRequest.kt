/*
 * Serializable request body holding a client request id plus purchase, delivery and retail prices
 * as strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DailyPriceRequest(
    val clientRequestId: String,
    val purchasePrice: String,
    val deliveryPrice: String,
    val retailPrice: String,
)
