/*
 * Carries one store's daily prices as text fields, encoded and decoded with kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is missing.
 */
@Serializable
data class DailyPricePayload(
    val id: String,
    val storeId: String,
    val setByUserId: String,
    val clientRequestId: String,
    val priceDate: String,
    val businessTimezone: String,
    val purchasePrice: String,
    val deliveryPrice: String,
    val retailPrice: String,
    val setAt: String
)
