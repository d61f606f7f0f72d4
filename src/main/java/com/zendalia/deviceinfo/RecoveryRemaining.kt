/*
 * Holds remaining boxes, empties and money, rendering them as draft strings or a summary and
 * checking them against actual counts.
 */
package com.zendalia.deviceinfo

import java.math.BigDecimal

data class RecoveryRemaining(
    val goods: Int,
    val empty: Int,
    val money: BigDecimal,
) {
    fun draft(): RecoveryDraft = RecoveryDraft(
        goods = goods.toString(),
        empty = empty.toString(),
        money = money.setScale(2).toPlainString(),
    )

    /**
     * compareTo ignores scale, so money 5.0 matches 5.00.
     */
    fun matchesAll(actual: RecoveryRemaining): Boolean =
        goods == actual.goods &&
            empty == actual.empty &&
            money.compareTo(actual.money) == 0

    fun summary(): String =
        "当前剩余 $goods 箱 · $empty 个空箱 · ¥${money.setScale(2).toPlainString()}"
}
