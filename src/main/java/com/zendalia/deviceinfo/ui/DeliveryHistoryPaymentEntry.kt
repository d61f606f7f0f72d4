package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

/**
 * 配送历史已收/待收/挂账金额汇总，用于把每笔金额明确归到收款方式或状态。
 * 待收行 status=PENDING，挂账行 status=LEDGER，实收行 status=SETTLED（附方式名）。
 */
data class DeliveryHistoryPaymentEntry(
    val responsibility: String,
    val status: String,
    val amount: BigDecimal,
    val deducted: BigDecimal = BigDecimal.ZERO,
    val methodName: String = "",
    val parts: List<Pair<String, BigDecimal>> = emptyList()
)
