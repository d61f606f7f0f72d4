/*
 * Formats money amounts as strings for delivery cards and builds a deposit note that joins an
 * optional deposit part and an optional deduction part.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

fun deliveryCardMoney(value: BigDecimal): String {
    val plainString = value.setScale(2).toPlainString()
    // Only a whole ".00" is dropped: 12 gives "12", but 12.5 keeps "12.50".
    return "\u00A5${plainString.removeSuffix(".00")}"
}

fun deliveryDepositDescription(
    deposit: BigDecimal?,
    deduction: BigDecimal = BigDecimal.ZERO,
    status: String = "PENDING",
): String {
    val parts = mutableListOf<String>()
    // The deposit part is skipped for LEDGER status or when the deposit is null, zero or negative.
    if (status != "LEDGER" && deposit != null && deposit.signum() > 0) {
        parts.add("\u542B\u62BC\u91D1${deliveryCardMoney(deposit)}")
    }
    if (deduction.signum() > 0) {
        parts.add("\u6263\u62BC\u91D1${deliveryCardMoney(deduction)}")
    }
    // Returns an empty string when neither part applies.
    return parts.joinToString("\uFF0C")
}
