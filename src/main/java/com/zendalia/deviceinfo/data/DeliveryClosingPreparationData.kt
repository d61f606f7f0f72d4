/*
 * Immutable snapshot of goods box count, empty box count and cash amount.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

data class DeliveryClosingPreparationData(
    val goodsBoxes: Int,
    val emptyBoxes: Int,
    val cashAmount: BigDecimal,
)
