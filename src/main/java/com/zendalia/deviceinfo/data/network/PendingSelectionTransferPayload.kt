/*
 * Immutable record of tasks handed to one assignee, listing their keys and count.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized field names, so renaming one changes the wire format.
 */
@Serializable
data class PendingSelectionTransferPayload(
    val storeId: String,
    val businessDate: String,
    val taskType: String,
    val assignedUserId: String,
    val assignedName: String,
    val transferredCount: Int,
    val transferredTaskKeys: List<String>
)
