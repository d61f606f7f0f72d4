/*
 * Turns raw form text into a TemporaryBalanceEntry, or returns null when any field fails a check.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

private const val MAX_PURPOSE_LENGTH = 100
private const val MAX_REMARK_LENGTH = 300
private const val MAX_MONEY_INPUT_LENGTH = 12
/**
 * Allows up to nine integer digits and an optional one or two decimals: "12.5" passes, while "1.",
 * "-3" and "1,000" fail.
 */
internal val TEMPORARY_MONEY_PATTERN = Regex("""^\d{1,9}(?:\.\d{1,2})?$""")

internal fun parseTemporaryBalanceEntry(
    clientRequestId: String,
    type: TemporaryBalanceType,
    purposeText: String,
    amountText: String,
    remarkText: String,
    availableCash: BigDecimal?
): TemporaryBalanceEntry? {
    val purpose = purposeText.trim()
    val remark = remarkText.trim()
    val normalizedAmount = amountText.trim()
    if (
        clientRequestId.isBlank() ||
        purpose.isEmpty() ||
        purpose.codePointCount(0, purpose.length) > MAX_PURPOSE_LENGTH ||
        remark.codePointCount(0, remark.length) > MAX_REMARK_LENGTH ||
        !TEMPORARY_MONEY_PATTERN.matches(normalizedAmount)
    ) return null
    // "0.00" matches the pattern but is rejected here.
    val amount = normalizedAmount.toBigDecimalOrNull()
        ?.takeIf { it > BigDecimal.ZERO } ?: return null
    // Only expenses are capped by cash, and a null availableCash means there is no cap.
    if (
        type == TemporaryBalanceType.EXPENSE &&
        availableCash != null &&
        amount > availableCash
    ) return null
    return TemporaryBalanceEntry(clientRequestId, type, purpose, amount, remark)
}
