/*
 * Holds the before and after box, empty-box and cash figures of one finished replenishment
 * adjustment, and throws at construction when a value is invalid, so every instance has already
 * passed these checks.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

internal data class CompletedReplenishmentRecord(
    val recordId: String,
    val type: CompletedReplenishmentType,
    val beforeBoxCount: Int,
    val afterBoxCount: Int,
    val beforeEmptyBoxCount: Int,
    val afterEmptyBoxCount: Int,
    val beforeCashAmount: BigDecimal,
    val afterCashAmount: BigDecimal,
    val completedAt: String,
    val completedAtEpochMillis: Long = 0L
) {

    init {
        require(recordId.isNotBlank()) {
            "补货调整记录编号不能为空"
        }
        require(beforeBoxCount >= 0 && afterBoxCount >= 0) {
            "补货调整箱数不能小于0"
        }
        require(beforeEmptyBoxCount >= 0 && afterEmptyBoxCount >= 0) {
            "补货调整空箱不能小于0"
        }
        // BigDecimal comparison ignores scale, so an amount of 0.00 passes as equal to zero while
        // -0.01 throws IllegalArgumentException.
        require(
            beforeCashAmount >= BigDecimal.ZERO &&
                afterCashAmount >= BigDecimal.ZERO
        ) {
            "补货调整随车现金不能小于0"
        }
        require(completedAt.isNotBlank()) {
            "补货调整完成时间不能为空"
        }
    }
}
