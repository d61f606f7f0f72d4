/*
 * Carries a serializable option result that pairs a key and label with its vote count and
 * percentage.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class NotificationOptionResultPayload(
    val optionKey: String,
    val label: String,
    val votes: Long,
    val percentage: Double,
)
