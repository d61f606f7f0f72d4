/*
 * Holds one page of permission choices for an employee and store, with paging counts and
 * unavailable selected ids.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization builds the serializer from these constructor properties, so
 * EmployeePermissionChoice must be serializable too.
 */
@Serializable
data class EmployeePermissionChoicesPayload(
    val storeId: String,
    val employeeId: String,
    val scope: String,
    val page: Int,
    val pageSize: Int,
    val total: Int,
    val items: List<EmployeePermissionChoice>,
    val unavailableSelectedIds: List<String>
)
