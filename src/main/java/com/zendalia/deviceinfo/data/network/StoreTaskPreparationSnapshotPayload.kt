/*
 * Serializable snapshot of the goods boxes, empty boxes and change amount carried, with the change
 * kept as a string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreTaskPreparationSnapshotPayload(
    val carriedGoodsBoxes: Int,
    val carriedChangeAmount: String,
    val carriedEmptyBoxes: Int
)
