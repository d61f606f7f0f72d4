/*
 * Holds an employee's customer counts for one customer group and type, for serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Missing counts decode as zero; a missing string field makes decoding fail.
 */
@Serializable
data class StoreCustomerGroupResponsibilityPayload(
    val customerCount: Long = 0,
    val totalCustomerCount: Long = 0,
    val customerType: String,
    val groupId: String,
    val employeeId: String,
    val employeeName: String,
)
