/*
 * Serializable request body naming a target employee and the source and target versions the caller
 * expects.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeePermissionTransferRequest(
    val targetEmployeeId: String,
    val expectedSourceVersion: Long,
    val expectedTargetVersion: Long,
)
