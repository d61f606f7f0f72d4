/*
 * Serializable body pairing a work status with the caller's expected version.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeWorkStatusRequest(
    val status: String,
    val expectedVersion: Long,
)
