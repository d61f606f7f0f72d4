/*
 * Serializable body holding only a remark, which must be present when decoding.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreEmployeeAttendanceRemarkRequest(
    val remark: String
)
