/*
 * Serializable record of one employee, each field a required string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class BusinessHistoryEmployee(
    val id: String,
    val name: String,
    val roles: String,
    val remark: String
)
