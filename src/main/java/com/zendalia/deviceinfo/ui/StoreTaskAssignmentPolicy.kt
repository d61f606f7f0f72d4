/*
 * Serializable pairing of an assignment authority with its assignees; omitted fields decode to
 * NONE and an empty list.
 */
package com.zendalia.deviceinfo.ui

import kotlinx.serialization.Serializable

@Serializable
data class StoreTaskAssignmentPolicy(
    val authority: TaskAssignmentAuthority = TaskAssignmentAuthority.NONE,
    val assignees: List<StoreTaskAssignee> = emptyList()
)
