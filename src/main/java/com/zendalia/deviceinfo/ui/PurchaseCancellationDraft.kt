/*
 * Checks the typed box and refund figures against the released boxes and the prepaid amount. Any
 * nonzero difference needs a LEDGER or IGNORE handling choice before the draft is ready.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal
import java.util.UUID

data class PurchaseCancellationDraft(
    val releasedBoxes: Int,
    val prepaid: BigDecimal,
    var boxes: String = releasedBoxes.toString(),
    var refund: String = prepaid.stripTrailingZeros().toPlainString(),
    var boxHandling: String? = null,
    var amountHandling: String? = null,
    var remark: String = "",
    var requestId: String = UUID.randomUUID().toString(),
) {
    /**
     * Accepts one to seven digits within 0..releasedBoxes; with releasedBoxes 10, "12" yields
     * null.
     */
    val returnedBoxes get() = boxes.takeIf { it.matches("[0-9]{1,7}".toRegex()) }?.toIntOrNull()?.takeIf { it in 0..releasedBoxes }
    /**
     * Accepts up to two decimals, between zero and prepaid; with prepaid 50, "50.5" yields null.
     */
    val refundedAmount get() = refund.takeIf { it.matches("[0-9]{1,9}(\\.[0-9]{1,2})?".toRegex()) }?.toBigDecimalOrNull()?.takeIf { it >= BigDecimal.ZERO && it <= prepaid }
    val boxDifference get() = returnedBoxes?.let { releasedBoxes - it }
    val amountDifference get() = refundedAmount?.let { prepaid.subtract(it) }
    val validReturns get() = returnedBoxes != null && refundedAmount != null
    /**
     * The remark must be a single line of at most 300 characters.
     */
    val ready get() = validReturns && (boxDifference == 0 || boxHandling in CHOICES) && (amountDifference?.signum() == 0 || amountHandling in CHOICES) && remark.length <= 300 && '\n' !in remark && '\r' !in remark
    /**
     * Clears any choice whose difference is zero, since ready ignores it.
     */
    fun normalizeChoices() { if (boxDifference == 0) boxHandling = null; if (amountDifference?.signum() == 0) amountHandling = null }
    private companion object { val CHOICES = setOf("LEDGER", "IGNORE") }
}
