/*
 * Serializable popup record holding a message key, title and content.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreHomePopupPayload(
    val messageKey: String,
    val title: String,
    val content: String,
)
