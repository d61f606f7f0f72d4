/*
 * Serializable page of task payloads for one group; if nextCursor is missing from the input, it
 * decodes to its default.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PendingSelectionGroupPagePayload(
    val groupKey: String,
    val tasks: List<PendingSelectionTaskPayload>,
    val nextCursor: String = "",
)
