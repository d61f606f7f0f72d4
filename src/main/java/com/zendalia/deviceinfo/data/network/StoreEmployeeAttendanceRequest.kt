/*
 * Serializable request body with one flag, worked, for an employee attendance update.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreEmployeeAttendanceRequest(
    val worked: Boolean,
)
