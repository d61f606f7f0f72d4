/*
 * Carries one store retail sale as a request body that kotlinx.serialization can encode.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Quantity and money amounts travel as strings; only openedBoxes is numeric.
 */
@Serializable
data class StoreRetailRequest(
    val clientRequestId: String,
    val quantityKg: String,
    val expectedRetailPrice: String,
    val receivableAmount: String,
    val paymentMethodKey: String,
    val openedBoxes: Long
)
