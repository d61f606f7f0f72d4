/*
 * Carries one store inventory record (box counts as Long, loose items and balances as strings)
 * with its ids and timestamp.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses each property name as the encoded key, so renaming a property changes
 * the payload.
 */
@Serializable
data class StoreInventoryPayload(
    val id: String,
    val storeId: String,
    val recordedByUserId: String,
    val clientRequestId: String,
    val currentBoxes: Long,
    val currentLooseItems: String,
    val currentEmptyBoxes: Long,
    val cashBalance: String,
    val wechatBalance: String,
    val alipayBalance: String,
    val otherBalance: String,
    val remark: String,
    val recordedAt: String
)
