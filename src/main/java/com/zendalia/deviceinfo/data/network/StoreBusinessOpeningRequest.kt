/*
 * Serializable body bundling a client request id, an expected business date string and a list of
 * employee attendance entries.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreBusinessOpeningRequest(
    val clientRequestId: String,
    val expectedBusinessDate: String,
    val employeeAttendance: List<StoreOpeningEmployeeAttendance>,
)
