/*
 * Records one payment against a store purchase receipt, where operator and operation time may be
 * null.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal
import java.time.Instant

data class StorePurchaseReceiptPaymentDetail(
    val amount: BigDecimal,
    val method: String,
    val status: String,
    val operatorName: String?,
    val operatedAt: Instant?
)
