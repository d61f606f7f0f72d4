/*
 * Serializable record of a delivery task's status, version, carried box counts and change amount.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryHomeTask(
    val taskKey: String, val status: String, val version: Long,
    val carriedGoodsBoxes: Int, val carriedEmptyBoxes: Int,
    val carriedChangeAmount: String,
)
