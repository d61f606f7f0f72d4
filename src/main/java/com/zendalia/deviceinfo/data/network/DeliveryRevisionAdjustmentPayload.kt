/*
 * Holds delivery revision adjustments as a serializable record of string amounts, an extra box
 * count and a flag.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Serialized field names come from these property names, so renaming one changes the wire format.
 */
@Serializable
data class DeliveryRevisionAdjustmentPayload(
    val depositAmount: String,
    val deductionAmount: String,
    val returnRefundAmount: String,
    val breakageAmount: String,
    val additionalEmptyBoxes: Int,
    val hasAdjustments: Boolean,
)
