/*
 * Compares the entered box counts and payment against the expected values, and derives which
 * discrepancies the user must decide on before completing.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class CustomerDeliveryCompletionEvaluation(
    val deliveredBoxes: Int,
    val returnedEmptyBoxes: Int,
    val paymentAmount: BigDecimal,
    val automaticReturnedEmptyBoxes: Int,
    val suggestedPaymentAmount: BigDecimal,
    val returnedEmptyBoxesDifference: Int,
    val paymentAmountDifference: BigDecimal,
) {
    val requiresEmptyBoxDecision: Boolean
        get() = returnedEmptyBoxesDifference != 0

    /**
     * compareTo ignores scale, so a difference written as 0.00 counts as no difference.
     */
    val requiresAmountDecision: Boolean
        get() = paymentAmountDifference.compareTo(BigDecimal.ZERO) != 0

    /**
     * Only an underpayment, where the amount paid is below the suggestion, is negative here.
     */
    val canRecordAmountBreakage: Boolean
        get() = paymentAmountDifference.signum() < 0

    val requiresReview: Boolean
        get() = requiresEmptyBoxDecision || requiresAmountDecision
}
