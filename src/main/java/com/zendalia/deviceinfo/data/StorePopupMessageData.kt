/*
 * Immutable popup message for a store, built by the repository only after its payload checks pass.
 */
package com.zendalia.deviceinfo.data

data class StorePopupMessageData(
    val messageKey: String,
    val storeId: String,
    val title: String,
    val content: String,
    val responseStatus: String,
    val createdAt: String,
)
