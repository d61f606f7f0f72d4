/*
 * Derives the amounts shown on a payment card from one work item: goods total, prepayment, amount
 * due and over- or under-payment, plus currency text. Only receipt-type payments get amounts;
 * others yield null or zero.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StorePendingPaymentReason
import com.zendalia.deviceinfo.data.StorePurchaseEmptyBoxReleaseWorkItem
import java.math.BigDecimal
import java.math.RoundingMode

internal data class StorePayableCardContent(
    val payment: StorePurchaseEmptyBoxReleaseWorkItem
) {
    val receipt: Boolean
        get() = payment.paymentReason == StorePendingPaymentReason.RECEIPT

    /**
     * Unit price times empty boxes, rounded to cents; null when there is no unit price. Example:
     * 2.5 × 3 gives 7.50.
     */
    val goodsAmount: BigDecimal?
        get() = payment.receiptUnitPrice
            ?.multiply(BigDecimal.valueOf(payment.emptyBoxes.toLong()))
            ?.setScale(2, RoundingMode.HALF_UP)

    val prepaid: BigDecimal
        get() = payment.receiptPrepaymentAmount ?: BigDecimal.ZERO

    val originalDue: BigDecimal?
        get() = when {
            !receipt -> null
            // A suggested amount takes precedence; otherwise goods minus prepayment, floored at
            // zero.
            payment.suggestedPaymentAmount != null -> payment.suggestedPaymentAmount
            else -> goodsAmount?.subtract(prepaid)?.max(BigDecimal.ZERO)
        }

    // Positive when more has been paid than is owed, negative when money is still due.
    val difference: BigDecimal?
        get() = when {
            // Uses the goods total when known; otherwise compares the payment to the original due.
            // Example: goods 7.50, prepaid 2, paid 5 gives -0.50.
            !receipt -> null
            else -> goodsAmount?.let { prepaid.add(payment.prepaymentAmount).subtract(it) }
                ?: originalDue?.let { payment.prepaymentAmount.subtract(it) }
        }

    val prepaidExcess: BigDecimal
        get() = when {
            !receipt -> BigDecimal.ZERO
            else -> goodsAmount?.let { prepaid.subtract(it).max(BigDecimal.ZERO) } ?: BigDecimal.ZERO
        }

    /**
     * A null difference counts as none.
     */
    val hasDifference: Boolean
        get() = difference?.signum()?.let { it != 0 } == true

    val canRecordLedger: Boolean
        get() = receipt && !payment.paymentLedgerRecorded

    // Whole amounts are shown without decimals.
    fun money(value: BigDecimal): String {
        val normalized = value.setScale(2, RoundingMode.HALF_UP)
        // Example: 12.00 prints ¥12, while 12.5 prints ¥12.50.
        val text = if (normalized.remainder(BigDecimal.ONE).signum() == 0) {
            normalized.toBigInteger().toString()
        } else {
            normalized.toPlainString()
        }
        return "¥$text"
    }
}
