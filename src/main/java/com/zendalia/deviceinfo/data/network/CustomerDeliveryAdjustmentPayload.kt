/*
 * Serializable delivery adjustment record; amounts travel as strings, and only the type and
 * deduction have no default.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerDeliveryAdjustmentPayload(
    val adjustmentType: String,
    val returnWeightKg: String = "",
    val returnedEmptyBoxes: Int = 0,
    val deductionAmount: String,
    val reason: String = "",
)
