/*
 * Carries current box, loose-item and empty-box counts and four payment balances, all as strings,
 * for a network request.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses the property names as field keys, so renaming a property changes
 * the serialized field.
 */
@Serializable
data class StoreCurrentInventoryValuesPayload(
    val currentBoxes: String,
    val currentLooseItems: String,
    val currentEmptyBoxes: String,
    val cashBalance: String,
    val wechatBalance: String,
    val alipayBalance: String,
    val otherBalance: String
)
