/*
 * Carries a serializable key-label pair; neither field has a default, so decoding requires both.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class NotificationOptionPayload(
    val optionKey: String,
    val label: String,
)
