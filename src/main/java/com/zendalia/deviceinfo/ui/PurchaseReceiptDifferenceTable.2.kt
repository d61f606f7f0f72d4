/*
 * Turns an evaluation into strings for two table rows, boxes and amount, each with original,
 * current and difference; boxes derive original from current, amounts derive current from
 * original.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

private const val LABEL_COLUMN_WEIGHT = 1.05f
private const val VALUE_COLUMN_WEIGHT = 1f

internal fun purchaseReceiptDifferenceTableValues(
    value: PurchaseReceiptEvaluation
): PurchaseReceiptDifferenceTableValues {
    // Original boxes: 10 received with a difference of 3 gives 7.
    val receivedDifferenceDelta = value.receivedBoxes.toLong() - value.receivedDifference
    val amountWithPayment =
        value.goodsAmount + value.amountDifference
    return PurchaseReceiptDifferenceTableValues(
        goods = PurchaseReceiptDifferenceRowValues(
            expected = receivedDifferenceDelta.toString(),
            current = value.receivedBoxes.toString(),
            difference = signedBoxDifference(value.receivedDifference.toLong())
        ),
        amount = PurchaseReceiptDifferenceRowValues(
            expected = toDisplayNumber(value.goodsAmount),
            current = toDisplayNumber(amountWithPayment),
            difference = toDisplayNumber(value.amountDifference)
        )
    )
}

private fun signedBoxDifference(value: Long): String {
    // Only positives get a sign: 3 gives "+3", while -2 stays "-2".
    return if (value > 0) "+$value" else value.toString()
}

private fun toDisplayNumber(value: BigDecimal): String {
    // 12.50 shows as "12.5", and 100 stays "100" rather than "1E+2".
    return value.stripTrailingZeros().toPlainString()
}
