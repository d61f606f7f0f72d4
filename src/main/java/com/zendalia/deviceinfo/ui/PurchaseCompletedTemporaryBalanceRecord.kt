/*
 * Holds the immutable data of one completed temporary-balance entry and checks it on construction.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class PurchaseCompletedTemporaryBalanceRecord(
    val recordId: String,
    val type: CompletedBalanceType,
    val purpose: String,
    val amount: BigDecimal,
    val remark: String? = null,
    val completedAt: String
) {
    /**
     * Zero is rejected, so the amount must be strictly positive. The remark is not checked; the
     * item view skips it when it is blank.
     */
    init {
        require(recordId.isNotBlank()) { "临时收支记录编号不能为空" }
        require(purpose.isNotBlank()) { "临时收支用途不能为空" }
        require(amount > BigDecimal.ZERO) { "临时收支金额必须大于0" }
        require(completedAt.isNotBlank()) { "临时收支完成时间不能为空" }
    }
}
