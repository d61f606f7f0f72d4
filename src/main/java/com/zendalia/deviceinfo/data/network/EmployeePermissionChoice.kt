/*
 * An id and name pair; subtitle defaults to empty, so decoding accepts input that lacks it.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeePermissionChoice(
    val id: String,
    val name: String,
    val subtitle: String = ""
)
