/*
 * Holds one store snapshot for kotlinx serialization, with box counts as Long and balances and
 * loose items as strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Serialized keys come from these property names, so renaming one changes the encoded field.
 */
@Serializable
data class StoreInventoryRequest(
    val clientRequestId: String,
    val currentBoxes: Long,
    val currentLooseItems: String,
    val currentEmptyBoxes: Long,
    val cashBalance: String,
    val wechatBalance: String,
    val alipayBalance: String,
    val otherBalance: String,
    val remark: String
)
