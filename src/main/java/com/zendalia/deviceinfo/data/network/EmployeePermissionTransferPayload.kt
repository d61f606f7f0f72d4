/*
 * Describes a permission transfer between two employees of one store as a single
 * kotlinx-serializable record, with each employee's configuration before and after.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Property names serve as serialized keys by default, so renaming one changes the wire format.
 */
@Serializable
data class EmployeePermissionTransferPayload(
    val storeId: String,
    val sourceEmployeeId: String,
    val targetEmployeeId: String,
    val sourceBefore: EmployeePermissionConfigurationPayload,
    val sourceAfter: EmployeePermissionConfigurationPayload,
    val targetBefore: EmployeePermissionConfigurationPayload,
    val targetAfter: EmployeePermissionConfigurationPayload
)
