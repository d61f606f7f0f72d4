/*
 * Turns the text fields of a delivery adjustment form into a draft, returning null as soon as any
 * field fails to parse or falls outside its range. Both parsers read amounts through
 * parseLimitedDecimal and reject a deduction larger than the receivable they are given.
 * editableAdjustmentMaximum computes that ceiling for each adjustment type.
 */
package com.zendalia.deviceinfo.ui

import android.widget.LinearLayout
import java.math.BigDecimal

private const val ANIMATION_DURATION_MS = 190L
private const val SHEET_TOP_CLEARANCE_DP = 24
private const val SHEET_BOTTOM_PADDING_DP = 18
private const val MAX_REASON_LENGTH = 300
private const val MAX_EMPTY_BOXES = 9_999_999
private const val MONEY_INTEGER_DIGITS = 9
private const val RETURN_WEIGHT_INTEGER_DIGITS = 7
/**
 * Allows one to nine digits, then optionally a point with one or two decimals; there is no sign,
 * so "-1", "1." and "1.234" all fail.
 */
private val DECIMAL_PATTERN = Regex("^\\d{1,9}(?:\\.\\d{1,2})?$")

internal fun parseReturnRefundDraft(
    returnWeightText: String,
    returnedEmptyBoxesText: String,
    deductionAmountText: String,
    currentReceivable: BigDecimal
): CustomerDeliveryAdjustmentDraft? {
    val returnWeight = parseLimitedDecimal(
        returnWeightText,
        maximumIntegerDigits = RETURN_WEIGHT_INTEGER_DIGITS
    ) ?: return null
    // Blank or non-numeric text gives null from toIntOrNull, so the box count has no default and
    // must be written out, even as "0".
    val returnedEmptyBoxes = returnedEmptyBoxesText.trim().toIntOrNull()
        ?.takeIf { it in 0..MAX_EMPTY_BOXES }
        ?: return null
    // Here allowZero is off, so a zero deduction rejects a return refund, while a breakage accepts
    // zero.
    val deductionAmount = parseLimitedDecimal(
        deductionAmountText,
        maximumIntegerDigits = MONEY_INTEGER_DIGITS
    ) ?: return null
    // BigDecimal comparison goes by value, so "100.00" against a receivable of 100 is equal and
    // passes.
    if (deductionAmount > currentReceivable) return null
    return CustomerDeliveryAdjustmentDraft(
        type = CustomerDeliveryAdjustmentType.RETURN_REFUND,
        returnWeightKg = returnWeight,
        returnedEmptyBoxes = returnedEmptyBoxes,
        deductionAmount = deductionAmount
    )
}

internal fun parseBreakageDraft(
    deductionAmountText: String,
    reasonText: String,
    currentReceivable: BigDecimal
): CustomerDeliveryAdjustmentDraft? {
    val deductionAmount = parseLimitedDecimal(
        deductionAmountText,
        maximumIntegerDigits = MONEY_INTEGER_DIGITS,
        allowZero = true
    ) ?: return null
    val reason = reasonText.trim()
    // The reason length is counted in code points, so a character stored as a surrogate pair
    // counts once toward the 300 limit.
    if (deductionAmount > currentReceivable ||
        reason.codePointCount(0, reason.length) > MAX_REASON_LENGTH
    ) return null
    return CustomerDeliveryAdjustmentDraft(
        type = CustomerDeliveryAdjustmentType.BREAKAGE,
        deductionAmount = deductionAmount,
        reason = reason
    )
}

internal fun editableAdjustmentMaximum(
    type: CustomerDeliveryAdjustmentType,
    currentReceivable: BigDecimal,
    previousDeduction: BigDecimal?
): BigDecimal = when (type) {
    // For a return refund, any earlier deduction is added back: a receivable of 50 with a previous
    // deduction of 20 allows up to 70. A null previous deduction adds zero.
    CustomerDeliveryAdjustmentType.RETURN_REFUND ->
        currentReceivable + (previousDeduction ?: BigDecimal.ZERO)
    CustomerDeliveryAdjustmentType.BREAKAGE -> currentReceivable
}

private fun parseLimitedDecimal(
    text: String,
    maximumIntegerDigits: Int,
    allowZero: Boolean = false
): BigDecimal? {
    val normalized = text.trim()
    if (!DECIMAL_PATTERN.matches(normalized)) return null
    // Significant digits before the decimal point, ignoring leading zeros
    val integerDigits = normalized
        .substringBefore('.')
        .trimStart('0')
        .ifEmpty { "0" }
        .length
    // The regex already caps the integer part at nine digits, so this count only tightens it
    // further for return weight, which allows seven. For example, "0001234567.5" has seven
    // significant digits and is accepted.
    val value = normalized.toBigDecimalOrNull() ?: return null
    // This check applies only to the value: "0.00" counts as zero and is rejected unless allowZero
    // is set.
    val valid = if (allowZero) value >= BigDecimal.ZERO else value > BigDecimal.ZERO
    return value.takeIf { valid && integerDigits <= maximumIntegerDigits }
}

/**
 * Builds layout params that fill the parent's width and wrap the content's height.
 */
internal fun matchWidth(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
)
