/*
 * Holds the immutable data of one completed replenishment adjustment and checks it on
 * construction.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class PurchaseCompletedReplenishmentRecord(
    val recordId: String,
    val type: PurchaseCompletedReplenishmentType,
    val boxCount: Int,
    val emptyBoxCount: Int,
    val amount: BigDecimal,
    val completedAt: String
) {
    /**
     * A bad value throws `IllegalArgumentException`. Zero counts and a zero amount pass, but
     * negatives and blank strings do not.
     */
    init {
        require(recordId.isNotBlank()) { "补货调整记录编号不能为空" }
        require(boxCount >= 0) { "补货调整箱数不能小于0" }
        require(emptyBoxCount >= 0) { "补货调整空箱不能小于0" }
        require(amount >= BigDecimal.ZERO) { "补货调整金额不能小于0" }
        require(completedAt.isNotBlank()) { "补货调整完成时间不能为空" }
    }
}
