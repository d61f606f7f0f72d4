/*
 * Serializable record of one recipient, holding a user id, a name, a worked flag and a pending
 * count.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PendingSelectionRecipientPayload(
    val userId: String,
    val name: String,
    val worked: Boolean,
    val pendingCount: Int,
)
