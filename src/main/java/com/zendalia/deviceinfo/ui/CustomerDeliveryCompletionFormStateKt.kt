/*
 * Computes the suggested payment as price times boxes and returns it as plain text without
 * exponent notation.
 */
@file:JvmName("CustomerDeliveryCompletionFormStateKt")

package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

const val MAX_DELIVERY_BOXES: Int = 9_999_999

fun calculateSuggestedDeliveryAmount(
    effectiveDeliveryPrice: BigDecimal,
    deliveredBoxes: Int,
): String {
    require(effectiveDeliveryPrice >= BigDecimal.ZERO)
    require(deliveredBoxes >= 0)
    // Example: 3.50 × 4 = 14.00, which is shown as "14" after trailing zeros are stripped.
    return effectiveDeliveryPrice
        .multiply(BigDecimal.valueOf(deliveredBoxes.toLong()))
        .stripTrailingZeros()
        .toPlainString()
}
