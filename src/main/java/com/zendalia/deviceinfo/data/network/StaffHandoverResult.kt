/*
 * Serializable result whose only field is a request id string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffHandoverResult(
    val requestId: String
)
