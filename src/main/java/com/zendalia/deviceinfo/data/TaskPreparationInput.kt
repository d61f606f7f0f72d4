/*
 * Carried box counts and cash amounts; only the empty-box count has no default.
 */
package com.zendalia.deviceinfo.data

data class TaskPreparationInput(
    val carriedGoodsBoxes: Int = 0,
    val carriedChangeAmount: String = "0",
    val carriedEmptyBoxes: Int,
    val carriedCashAmount: String = "0",
)
