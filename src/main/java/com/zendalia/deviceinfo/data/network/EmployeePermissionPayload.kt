/*
 * Serializable network payload linking a store and employee to a permission configuration.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Serialized field names follow the property names, so renaming one changes the wire format.
 */
@Serializable
data class EmployeePermissionPayload(
    val storeId: String,
    val employeeId: String,
    val configuration: EmployeePermissionConfigurationPayload,
)
