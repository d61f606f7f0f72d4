/*
 * Enumerates loss kinds, each pairing a label, a quantity label and a unit for display with a key
 * string.
 */
package com.zendalia.deviceinfo.data.network

enum class LossKind(
    val label: String,
    val quantityLabel: String,
    val unit: String,
    val key: String,
) {
    BOXES("整箱折损", "折损箱数", "箱", "currentBoxes"),
    LOOSE("散货折损", "折损重量", "kg", "currentLooseItems"),
    EMPTY_BOXES("空箱折损", "折损数量", "个", "currentEmptyBoxes"),
    /**
     * FUNDS is keyed on cashBalance, while the other kinds use current-stock keys.
     */
    FUNDS("资金短款", "短款金额", "元", "cashBalance"),
}
