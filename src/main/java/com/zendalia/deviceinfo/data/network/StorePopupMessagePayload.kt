/*
 * Carries one store popup message and its response state for kotlinx serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only respondedAt may be missing from input; it then decodes as null.
 */
@Serializable
data class StorePopupMessagePayload(
    val messageKey: String,
    val storeId: String,
    val title: String,
    val content: String,
    val recipientCount: Int,
    val responseStatus: String,
    val respondedAt: String? = null,
    val createdAt: String
)
