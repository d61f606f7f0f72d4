/*
 * Holds one delivery adjustment; only returnWeightKg may be null.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

data class CustomerDeliveryAdjustmentData(
    val type: String,
    val returnWeightKg: BigDecimal?,
    val returnedEmptyBoxes: Int,
    val deductionAmount: BigDecimal,
    val reason: String,
)
