/*
 * Serializable record of one person who can be given store tasks.
 */
package com.zendalia.deviceinfo.ui

import kotlinx.serialization.Serializable

/**
 * Absent employeeId, permissions and isPrimaryUser decode to their defaults.
 */
@Serializable
data class StoreTaskAssignee(
    val userId: String,
    val employeeId: Long? = null,
    val displayName: String,
    val phone: String,
    val memberRole: String,
    val permissions: Set<JobPermission> = emptySet(),
    val isPrimaryUser: Boolean = false
)
