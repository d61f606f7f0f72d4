/*
 * Holds a pending receipt's prepayment; construction throws IllegalArgumentException unless the
 * amount is positive and the method is not blank.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class PurchaseReceiptPrepayment(
    val amount: BigDecimal,
    val method: String,
    val methodCode: String = "",
    val status: PurchaseReceiptPrepaymentStatus
) {
    init {
        require(amount > BigDecimal.ZERO) { "待收货预付金额必须大于0" }
        require(method.isNotBlank()) { "待收货预付方式不能为空" }
    }
}
