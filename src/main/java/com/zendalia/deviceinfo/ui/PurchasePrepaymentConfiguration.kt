/*
 * Computes the prepayment limit as (price plus customer fluctuation) times empty boxes, e.g. (10 +
 * -2) × 5 = 40, and throws on a negative box count or effective price.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

internal fun calculatePurchasePrepaymentLimit(
    emptyBoxes: Int,
    purchasePrice: BigDecimal,
    customerPriceFluctuation: BigDecimal
): BigDecimal {
    require(emptyBoxes >= 0) { "空箱数量不能小于0" }
    val effectivePrice = purchasePrice + customerPriceFluctuation
    require(effectivePrice >= BigDecimal.ZERO) { "客户有效进货单价不能小于0" }
    return effectivePrice * BigDecimal.valueOf(emptyBoxes.toLong())
}
