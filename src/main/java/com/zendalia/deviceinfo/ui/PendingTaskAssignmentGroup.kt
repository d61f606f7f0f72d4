/*
 * Group holding all its items and a separate visibleItems list.
 */
package com.zendalia.deviceinfo.ui

data class PendingTaskAssignmentGroup(
    val key: String,
    val name: String,
    val items: List<PendingTaskAssignmentItem>,
    val visibleItems: List<PendingTaskAssignmentItem>,
)
