/*
 * Holds a receipt's computed box, empty-box and payment figures, with derived flags telling which
 * differences need a decision.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class PurchaseReceiptEvaluation(
    val receivedBoxes: Int,
    val returnedEmptyBoxes: Int,
    val paymentAmount: BigDecimal,
    val automaticReturnedEmptyBoxes: Int,
    val goodsAmount: BigDecimal,
    val suggestedPaymentAmount: BigDecimal,
    val receivedDifference: Int,
    val emptyBoxDifference: Long,
    val amountDifference: BigDecimal,
    val requiresReview: Boolean
) {
    val requiresEmptyBoxDecision: Boolean
        get() = emptyBoxDifference != 0L

    /**
     * Uses compareTo rather than equals, so 0.00 counts as zero.
     */
    val requiresAmountDecision: Boolean
        get() = amountDifference.compareTo(BigDecimal.ZERO) != 0
}
