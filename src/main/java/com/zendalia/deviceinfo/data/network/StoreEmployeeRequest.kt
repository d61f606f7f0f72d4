/*
 * Serializable request body holding one store employee's name, phone, enabled flag and remark.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreEmployeeRequest(
    val name: String,
    val phone: String,
    val enabled: Boolean,
    val remark: String
)
