/*
 * Carries one replenishment record's before and after box counts and change amounts.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Property names serve as serialized keys, and amounts and timestamp stay unparsed strings.
 */
@Serializable
data class DeliveryReplenishmentCard(
    val id: String,
    val beforeGoodsBoxes: Int,
    val afterGoodsBoxes: Int,
    val beforeEmptyBoxes: Int,
    val afterEmptyBoxes: Int,
    val beforeChangeAmount: String,
    val afterChangeAmount: String,
    val createdAt: String,
)
