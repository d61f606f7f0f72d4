/*
 * Serializable record of one selection chip: kind, value, name, and customer and task counts.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PendingSelectionChipPayload(
    val kind: String,
    val value: String,
    val name: String,
    val customerCount: Int,
    val taskCount: Int,
)
