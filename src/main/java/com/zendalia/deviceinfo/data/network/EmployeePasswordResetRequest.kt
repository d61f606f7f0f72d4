/*
 * Holds one phone string, which kotlinx serializes under the key expectedPhone.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeePasswordResetRequest(
    val expectedPhone: String
)
