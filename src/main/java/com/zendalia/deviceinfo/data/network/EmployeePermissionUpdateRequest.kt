/*
 * Serializable request body naming one field and an expected version; enabled and ids default to
 * null.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeePermissionUpdateRequest(
    val expectedVersion: Long,
    val field: String,
    val enabled: Boolean? = null,
    val ids: List<String>? = null,
)
