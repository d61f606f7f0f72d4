/*
 * Immutable record of one recipient: ids, name, worked flag, pending count.
 */
package com.zendalia.deviceinfo.ui

internal data class PendingTaskAssignmentRecipient(
    val userId: String,
    val name: String,
    val worked: Boolean,
    val pendingCount: Int,
    val employeeId: Long? = null
)
