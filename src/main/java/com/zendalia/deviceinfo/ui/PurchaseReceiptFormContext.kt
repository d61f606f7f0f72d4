/*
 * Holds the fixed inputs for one receipt form and checks their ranges when it is built.
 * PurchaseReceiptFormState can then compute defaults and differences without checking them again.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

/**
 * The inputs needed to calculate receipt-screen defaults, warnings, total and difference.
 */
data class PurchaseReceiptFormContext(
    val releasedEmptyBoxes: Int,
    val prepaymentAmount: BigDecimal,
    val todayPurchasePrice: BigDecimal,
    val customerPriceFluctuation: BigDecimal,
    val carriedGoodsBoxes: Int,
    val carriedEmptyBoxes: Int,
    val carriedCashAmount: BigDecimal,
    val netDepositAmount: BigDecimal = BigDecimal.ZERO
) {
    init {
        require(releasedEmptyBoxes in 0..MAX_PURCHASE_RECEIPT_BOXES)
        require(prepaymentAmount >= BigDecimal.ZERO)
        // Fluctuation may be negative as long as the combined unit price stays at or above zero.
        // For example, 10 + (-3) passes and 10 + (-12) fails.
        require(effectiveUnitPrice >= BigDecimal.ZERO)
        require(carriedGoodsBoxes in 0..MAX_PURCHASE_RECEIPT_BOXES)
        require(carriedEmptyBoxes in 0..MAX_PURCHASE_RECEIPT_BOXES)
        require(carriedCashAmount >= BigDecimal.ZERO)
    }

    val effectiveUnitPrice: BigDecimal
        get() = todayPurchasePrice.add(customerPriceFluctuation)

    /**
     * Room left for goods boxes before the carried count reaches the maximum.
     */
    val goodsCapacity: Int
        get() = MAX_PURCHASE_RECEIPT_BOXES - carriedGoodsBoxes

    val emptyBoxCapacity: Int
        get() = MAX_PURCHASE_RECEIPT_BOXES - carriedEmptyBoxes
}
