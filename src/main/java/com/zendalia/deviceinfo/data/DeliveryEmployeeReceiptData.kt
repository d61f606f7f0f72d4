package com.zendalia.deviceinfo.data

import java.math.BigDecimal

/** 员工交账收款方式及其收款金额。 */
data class DeliveryEmployeeReceiptData(
    val methodKey: String,
    val methodType: String,
    val methodName: String,
    val amount: BigDecimal
)
