/*
 * Holds one selection group's summary with the tasks fetched so far, a loaded flag and the
 * next-page cursor string.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.PendingSelectionGroupPayload
import com.zendalia.deviceinfo.data.network.PendingSelectionTaskPayload

internal data class PendingSelectionGroupState(
    val summary: PendingSelectionGroupPayload,
    val tasks: List<PendingSelectionTaskPayload> = emptyList(),
    val loaded: Boolean = false,
    val nextCursor: String = "",
)
