/*
 * Serializable pair of a store id and an allowed flag, with no editable field.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeLoginPolicyRequest(
    val storeId: String,
    val allowed: Boolean
)
