/*
 * Holds the stock, box and price figures that a delivery completion works from. It checks box
 * counts and the combined price when it is built.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class CustomerDeliveryCompletionContext(
    val availableGoodsBoxes: Int,
    val currentCarriedEmptyBoxes: Int,
    val todayDeliveryPrice: BigDecimal,
    val customerPriceFluctuation: BigDecimal,
    val currentCustomerDebt: BigDecimal = BigDecimal.ZERO,
    val currentCustomerEmptyBoxes: Long = 0
) {
    init {
        require(availableGoodsBoxes in 0..9_999_999)
        require(currentCarriedEmptyBoxes in 0..9_999_999)
        // effectiveDeliveryPrice is a getter with no backing field, so it can already be read
        // here; a price of 0.40 with a fluctuation of -0.50 fails.
        require(effectiveDeliveryPrice >= BigDecimal.ZERO)
    }

    val effectiveDeliveryPrice: BigDecimal
        get() = todayDeliveryPrice + customerPriceFluctuation

    /**
     * Gives the room left under the 9,999,999 box ceiling: carrying 9,999,000 leaves 999.
     */
    val availableEmptyBoxCapacity: Int
        get() = 9_999_999 - currentCarriedEmptyBoxes
}
