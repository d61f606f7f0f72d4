/*
 * Holds one pending task for assignment: its key, customer, optional group, sort order, box count
 * and type.
 */
package com.zendalia.deviceinfo.ui

data class PendingTaskAssignmentItem(
    val taskKey: String,
    val customerId: String,
    val name: String,
    val groupId: String?,
    val groupName: String,
    val order: Int,
    val boxes: Int,
    val version: Long,
    val taskType: PendingTaskAssignmentType
)
