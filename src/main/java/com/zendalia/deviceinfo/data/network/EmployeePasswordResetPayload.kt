/*
 * Serializable employee reset result, where sessionsRevoked falls back to false when the input
 * leaves it out.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeePasswordResetPayload(
    val employeeId: String,
    val passwordReset: Boolean,
    val sessionsRevoked: Boolean = false
)
