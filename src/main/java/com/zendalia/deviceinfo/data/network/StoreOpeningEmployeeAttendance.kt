/*
 * Serializable record of whether one employee worked, by employee id.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreOpeningEmployeeAttendance(
    val employeeId: String,
    val worked: Boolean,
)
