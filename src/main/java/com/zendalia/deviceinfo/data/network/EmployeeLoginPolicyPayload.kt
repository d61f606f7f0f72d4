/*
 * Serializable record of a store id with allowed and editable flags, all required when decoded.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeLoginPolicyPayload(
    val storeId: String,
    val allowed: Boolean,
    val editable: Boolean
)
