/*
 * One serializable task entry with its customer, estimated box count, sort position and whether it
 * is selected.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PendingSelectionTaskPayload(
    val taskKey: String,
    val customerName: String,
    val estimatedBoxes: Int,
    val sortOrder: Int,
    val selected: Boolean,
)
