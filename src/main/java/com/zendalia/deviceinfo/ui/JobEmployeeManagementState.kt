/*
 * Serializable snapshot of an employee list, separate delivery and purchase task-assignment
 * policies, a business date and two optional flags.
 */
package com.zendalia.deviceinfo.ui

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a field still decodes, and a null flag stays
 * distinct from false.
 */
@Serializable
data class JobEmployeeManagementState(
    val employees: List<ManagedEmployee> = emptyList(),
    val deliveryTaskAssignment: StoreTaskAssignmentPolicy = StoreTaskAssignmentPolicy(),
    val purchaseTaskAssignment: StoreTaskAssignmentPolicy = StoreTaskAssignmentPolicy(),
    val businessDate: String = "",
    val initialPasswordSet: Boolean? = null,
    val offDutyLogin: Boolean? = null,
)
