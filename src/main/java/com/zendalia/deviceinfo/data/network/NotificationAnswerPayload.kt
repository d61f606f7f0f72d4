/*
 * Carries a serializable answer, where both fields default to empty when absent from input.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class NotificationAnswerPayload(
    val decision: String = "",
    val optionKeys: List<String> = emptyList(),
)
