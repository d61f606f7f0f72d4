/*
 * Pairs a password with its confirmation for serialization; nothing here checks that they match.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeePasswordSetupRequest(
    val password: String,
    val confirmation: String
)
