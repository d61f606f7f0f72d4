/*
 * Checks a transfer draft against a loaded snapshot and returns the string resource of the first
 * problem found, or null when the transfer may proceed.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.FundTransferContextPayload

import java.math.BigDecimal

fun fundTransferValidation(from: FundCategory, to: FundCategory, amount: String, snapshot: FundTransferContextPayload): Int? {
    if (from == to) return R.string.fund_transfer_same
    // Up to nine integer digits and at most two decimals.
    val value = amount.takeIf { it.matches(Regex("[0-9]{1,9}(\\.[0-9]{1,2})?")) }?.toBigDecimalOrNull()
    if (value == null || value <= BigDecimal.ZERO) return R.string.fund_transfer_invalid_amount
    if (value > from.balance(snapshot)) return R.string.fund_transfer_insufficient
    // Rejects transfers that would bring the target to one billion or more, so a target balance of
    // 999,999,990 plus 10 is refused.
    if (value + to.balance(snapshot) >= BigDecimal("1000000000")) return R.string.fund_transfer_exceeded
    return null
}
