/*
 * Chip whose task keys form a set, so duplicate keys collapse.
 */
package com.zendalia.deviceinfo.ui

data class PendingTaskAssignmentChip(
    val name: String,
    val taskKeys: Set<String>,
    val customerCount: Int,
    val isGroup: Boolean,
)
