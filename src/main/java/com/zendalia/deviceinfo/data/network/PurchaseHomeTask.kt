/*
 * Holds one task record for kotlinx.serialization to encode or decode, with box counts and a cash
 * amount kept as text.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseHomeTask(
    val taskKey: String,
    val taskType: String,
    val status: String,
    val version: Long,
    val carriedGoodsBoxes: Int,
    val carriedEmptyBoxes: Int,
    val carriedCashAmount: String,
)
