/*
 * Optional facts about a completed delivery; every field defaults to an empty string, and the
 * original unit price to null.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class CompletedDeliveryDetailFacts(
    val deliveredAt: String = "",
    val deliveryOperator: String = "",
    val employeeOperator: String = "",
    val employeeSettledAt: String = "",
    val storeOperator: String = "",
    val storeSettledAt: String = "",
    val originalUnitPrice: BigDecimal? = null,
    val taskNumber: String = "",
    val remark: String = ""
)
