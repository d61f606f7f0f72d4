/*
 * Serializable body carrying a client request id, task type, assigned user, expected task count
 * and a list of rules.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PendingSelectionTransferRequest(
    val clientRequestId: String,
    val taskType: String,
    val assignedUserId: String,
    val expectedTaskCount: Int,
    val rules: List<PendingSelectionRulePayload>
)
