/*
 * Tracks a delivery completion form priced at one effective per-box price. initialize fills in the
 * starting fields, onDeliveredBoxesChanged recomputes them as the user edits the box count, and
 * evaluate checks the final numbers. Returned empty boxes always default to the delivered count.
 * The payment amount follows the per-box suggestion until markPaymentAmountManuallyEdited is
 * called, and reset or initialize returns it to the suggestion.
 */
@file:JvmName("CustomerDeliveryCompletionFormStateKt")

package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

class CustomerDeliveryCompletionFormState(
    private val effectiveDeliveryPrice: BigDecimal,
) {
    /**
     * Once true, changes to the box count no longer overwrite the payment amount the user typed.
     */
    private var paymentAmountManuallyEdited: Boolean = false

    fun reset() {
        paymentAmountManuallyEdited = false
    }

    fun markPaymentAmountManuallyEdited() {
        paymentAmountManuallyEdited = true
    }

    fun initialize(estimatedBoxes: Int): CustomerDeliveryInitialValues {
        require(estimatedBoxes >= 0)
        // Clearing the flag first makes the starting amount the suggestion rather than the "0"
        // passed below.
        reset()
        val deliveredBoxes = estimatedBoxes.toString()
        val values = onDeliveredBoxesChanged(
            deliveredBoxesText = deliveredBoxes,
            currentPaymentAmount = "0",
        )
        return CustomerDeliveryInitialValues(
            deliveredBoxes = deliveredBoxes,
            returnedEmptyBoxes = values.returnedEmptyBoxes,
            paymentAmount = values.paymentAmount,
        )
    }

    fun evaluate(
        deliveredBoxes: Int,
        returnedEmptyBoxes: Int,
        paymentAmount: BigDecimal,
    ): CustomerDeliveryCompletionEvaluation {
        require(
            deliveredBoxes >= 0 &&
                returnedEmptyBoxes >= 0 &&
                paymentAmount >= BigDecimal.ZERO,
        )
        // Example: price 3.5 and 4 boxes give a suggestion of 14.0. Paying 12 gives a difference
        // of -2.0, and returning 3 boxes gives -1.
        val suggested = effectiveDeliveryPrice
            .multiply(BigDecimal.valueOf(deliveredBoxes.toLong()))
        return CustomerDeliveryCompletionEvaluation(
            deliveredBoxes = deliveredBoxes,
            returnedEmptyBoxes = returnedEmptyBoxes,
            paymentAmount = paymentAmount,
            automaticReturnedEmptyBoxes = deliveredBoxes,
            suggestedPaymentAmount = suggested,
            returnedEmptyBoxesDifference = returnedEmptyBoxes - deliveredBoxes,
            paymentAmountDifference = paymentAmount.subtract(suggested),
        )
    }

    fun onDeliveredBoxesChanged(
        deliveredBoxesText: String,
        currentPaymentAmount: String,
    ): CustomerDeliveryLinkedValues {
        val deliveredBoxes = deliveredBoxesText
            .toIntOrNull()
            ?.takeIf { it >= 0 }
        // Blank, non-numeric or negative text becomes null above, so the form shows "0" empty
        // boxes and a zero suggestion.
        val emptyBoxText = deliveredBoxes?.toString().orEmpty().ifEmpty { "0" }
        val suggestedPaymentAmount = calculateSuggestedDeliveryAmount(
            effectiveDeliveryPrice = effectiveDeliveryPrice,
            deliveredBoxes = deliveredBoxes ?: 0,
        )
        // A manually edited payment amount is kept; otherwise it follows the suggestion.
        return CustomerDeliveryLinkedValues(
            returnedEmptyBoxes = emptyBoxText,
            paymentAmount = if (paymentAmountManuallyEdited) {
                currentPaymentAmount
            } else {
                suggestedPaymentAmount
            },
            calculatedPaymentAmount = suggestedPaymentAmount,
        )
    }
}

/*
 * Computes the suggested payment as price times boxes and returns it as plain text without
 * exponent notation.
 */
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
