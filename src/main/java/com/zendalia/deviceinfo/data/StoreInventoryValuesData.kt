/*
 * Holds a store's current box, loose-item and empty-box counts and its per-channel balances, all
 * kept as strings rather than numbers.
 */
package com.zendalia.deviceinfo.data

data class StoreInventoryValuesData(
    val currentBoxes: String,
    val currentLooseItems: String,
    val currentEmptyBoxes: String,
    val cashBalance: String,
    val wechatBalance: String,
    val alipayBalance: String,
    val otherBalance: String
)
