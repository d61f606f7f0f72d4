package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

/**
 * 退货抵账的三项数值：退货重量、退回空箱数和抵扣金额。
 */
data class PendingPaymentReturnRefund(
    val returnWeightKg: BigDecimal,
    val returnedEmptyBoxes: Int,
    val deductionAmount: BigDecimal,
)
