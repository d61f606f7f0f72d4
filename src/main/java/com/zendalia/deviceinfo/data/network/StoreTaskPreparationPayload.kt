/*
 * Serializable carried box counts and cash amounts; absent fields decode to their zero defaults.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreTaskPreparationPayload(
    val carriedGoodsBoxes: Int = 0,
    val carriedChangeAmount: String = "0",
    val carriedEmptyBoxes: Int = 0,
    val carriedCashAmount: String = "0"
)
