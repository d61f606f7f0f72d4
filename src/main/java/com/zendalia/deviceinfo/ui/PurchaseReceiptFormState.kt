/*
 * Derives the suggested returned-box count and payment from a received-box count, and compares
 * entered values against them. Both initialValues and onReceivedBoxesChanged go through
 * linkedValues to produce display strings. evaluate recomputes the same totals from parsed numbers
 * to report differences. Everything reads one immutable context.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

const val MAX_PURCHASE_RECEIPT_BOXES = 9999999
const val PURCHASE_RECEIPT_LEDGER = "LEDGER"
const val PURCHASE_RECEIPT_IGNORE = "IGNORE"

/**
 * Computes the linked defaults of the receipt form and evaluates the entered values.
 */
internal class PurchaseReceiptFormState(private val context: PurchaseReceiptFormContext) {
    fun initialValues(): Triple<String, String, String> {
        val values = linkedValues(context.releasedEmptyBoxes)
        return Triple(context.releasedEmptyBoxes.toString(), values.returnedEmptyBoxes, values.paymentAmount)
    }

    /**
     * Text that is not an integer, or is negative, falls back to zero boxes so typing never
     * throws. For example, "-4" and "abc" both give the defaults for 0.
     */
    fun onReceivedBoxesChanged(text: String): PurchaseReceiptLinkedValues =
        linkedValues((text.toIntOrNull()?.takeIf { it >= 0 } ?: 0))

    fun evaluate(
        receivedBoxes: Int,
        returnedEmptyBoxes: Int,
        paymentAmount: BigDecimal
    ): PurchaseReceiptEvaluation {
        require(receivedBoxes >= 0)
        require(returnedEmptyBoxes >= 0)
        require(paymentAmount >= BigDecimal.ZERO)
        val automaticReturn = automaticReturnedEmptyBoxes(receivedBoxes)
        val totalPrice = context.effectiveUnitPrice * BigDecimal.valueOf(receivedBoxes.toLong())
        // Subtracts prepayment and net deposit, with a floor of zero. With a price of 12, 10 boxes
        // and a prepayment of 50, the result is 70.
        val automaticPayment = (totalPrice - context.prepaymentAmount - context.netDepositAmount).max(BigDecimal.ZERO)
        // Computed in Long so the subtraction cannot overflow Int. Released 100, received 80 and
        // returned 20 gives 0.
        val emptyDifference = context.releasedEmptyBoxes - receivedBoxes.toLong() - returnedEmptyBoxes
        val paymentDifference =
            context.prepaymentAmount + paymentAmount + context.netDepositAmount - totalPrice
        // Any departure from the defaults, or any nonzero balance, marks the receipt as changed.
        val changed = receivedBoxes != context.releasedEmptyBoxes ||
            returnedEmptyBoxes != automaticReturn ||
            paymentAmount.compareTo(automaticPayment) != 0 ||
            emptyDifference != 0L ||
            paymentDifference.compareTo(BigDecimal.ZERO) != 0
        return PurchaseReceiptEvaluation(
            receivedBoxes = receivedBoxes,
            returnedEmptyBoxes = returnedEmptyBoxes,
            paymentAmount = paymentAmount,
            automaticReturnedEmptyBoxes = automaticReturn,
            goodsAmount = totalPrice,
            suggestedPaymentAmount = automaticPayment,
            receivedDifference = receivedBoxes - context.releasedEmptyBoxes,
            emptyBoxDifference = emptyDifference,
            amountDifference = paymentDifference,
            requiresReview = changed
        )
    }

    private fun automaticReturnedEmptyBoxes(receivedBoxes: Int) =
        (context.releasedEmptyBoxes - receivedBoxes).coerceAtLeast(0)

    private fun linkedValues(receivedBoxes: Int): PurchaseReceiptLinkedValues {
        val returnedEmptyBoxes = automaticReturnedEmptyBoxes(receivedBoxes)
        val totalPrice = context.effectiveUnitPrice * BigDecimal.valueOf(receivedBoxes.toLong())
        // Uses the same formula as evaluate's automatic payment. stripTrailingZeros and
        // toPlainString then show 70.00 as 70, without exponent notation.
        val paymentAmount = (totalPrice - context.prepaymentAmount - context.netDepositAmount)
            .max(BigDecimal.ZERO)
        return PurchaseReceiptLinkedValues(
            returnedEmptyBoxes = returnedEmptyBoxes.toString(),
            paymentAmount = paymentAmount.stripTrailingZeros().toPlainString()
        )
    }
}
