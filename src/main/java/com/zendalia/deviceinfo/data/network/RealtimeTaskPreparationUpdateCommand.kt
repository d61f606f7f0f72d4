/*
 * Serializable payload reporting carried goods boxes, empty boxes, change and cash.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Money amounts are kept as strings, while box counts are integers.
 */
@Serializable
data class RealtimeTaskPreparationUpdateCommand(
    val carriedGoodsBoxes: Int,
    val carriedChangeAmount: String,
    val carriedEmptyBoxes: Int,
    val carriedCashAmount: String,
)
