/*
 * Serializable record of one balance entry, with every value, amount included, kept as text.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any of the six keys is missing.
 */
@Serializable
data class PurchaseBalanceCard(
    val id: String,
    val type: String,
    val purpose: String,
    val amount: String,
    val remark: String,
    val createdAt: String
)
