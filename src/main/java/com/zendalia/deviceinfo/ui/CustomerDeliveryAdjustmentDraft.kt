/*
 * Holds one parsed delivery adjustment, either a return refund or a breakage deduction.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class CustomerDeliveryAdjustmentDraft(
    val type: CustomerDeliveryAdjustmentType,
    val returnWeightKg: BigDecimal? = null,
    val returnedEmptyBoxes: Int = 0,
    val deductionAmount: BigDecimal,
    val reason: String = ""
)
