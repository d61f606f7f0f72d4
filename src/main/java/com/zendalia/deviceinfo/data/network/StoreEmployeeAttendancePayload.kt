/*
 * Serializable attendance record for one date; every field but date has a default, so JSON that
 * omits them still decodes.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreEmployeeAttendancePayload(
    val date: String,
    val worked: Boolean? = null,
    val remark: String = "",
    val deliveryCount: Int = 0,
    val purchaseCount: Int = 0,
    val newCustomerCount: Int = 0
)
