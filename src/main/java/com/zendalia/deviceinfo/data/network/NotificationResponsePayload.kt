/*
 * Serializable notification response holding a decision, chosen option keys and submission time;
 * only submittedAt is required, the rest default to empty.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class NotificationResponsePayload(
    val decision: String = "",
    val optionKeys: List<String> = emptyList(),
    val submittedAt: String,
)
