/*
 * Serializable balance totals; income and expense are held as strings, not numbers.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TaskDetailBalanceTotalsPayload(
    val income: String,
    val expense: String,
)
