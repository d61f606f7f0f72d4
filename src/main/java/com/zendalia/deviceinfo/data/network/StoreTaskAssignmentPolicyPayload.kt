/*
 * Pairs an authority, decoded as "NONE" when absent, with nested assignee payloads.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreTaskAssignmentPolicyPayload(
    val authority: String = "NONE",
    val assignees: List<StoreTaskAssigneePayload> = emptyList()
)
