/*
 * Serializable help-request message with author and content; every field is required, and
 * createdAt stays a plain string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class HelpRequestMessagePayload(
    val messageKey: String,
    val authorType: String,
    val authorName: String,
    val content: String,
    val createdAt: String,
)
