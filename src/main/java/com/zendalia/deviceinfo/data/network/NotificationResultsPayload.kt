/*
 * Serializable notification results holding respondent and selection counts, plus per-option
 * results that default to an empty list.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class NotificationResultsPayload(
    val respondentCount: Long,
    val totalSelections: Long,
    val options: List<NotificationOptionResultPayload> = emptyList(),
)
