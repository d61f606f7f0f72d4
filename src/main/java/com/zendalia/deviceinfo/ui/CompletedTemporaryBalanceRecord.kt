/*
 * Holds one finished temporary income or expense entry. Construction throws
 * IllegalArgumentException unless the id, purpose and time are non-blank and the amount is
 * strictly above zero, so only the type carries the direction.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

internal data class CompletedTemporaryBalanceRecord(
    val recordId: String,
    val type: CompletedBalanceType,
    val purpose: String,
    val amount: BigDecimal,
    val remark: String? = null,
    val completedAt: String,
    val completedAtEpochMillis: Long = 0L
) {

    init {
        require(recordId.isNotBlank()) {
            "临时收支记录编号不能为空"
        }
        require(purpose.isNotBlank()) {
            "临时收支用途不能为空"
        }
        require(amount > BigDecimal.ZERO) {
            "临时收支金额必须大于0"
        }
        require(completedAt.isNotBlank()) {
            "临时收支完成时间不能为空"
        }
    }
}
