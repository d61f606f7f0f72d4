/*
 * Holds current stock counts and four payment balances, all kept as strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field is missing, since none has a default value.
 */
@Serializable
data class BusinessHistoryValues(
    val currentBoxes: String,
    val currentLooseItems: String,
    val currentEmptyBoxes: String,
    val cashBalance: String,
    val wechatBalance: String,
    val alipayBalance: String,
    val otherBalance: String
)
