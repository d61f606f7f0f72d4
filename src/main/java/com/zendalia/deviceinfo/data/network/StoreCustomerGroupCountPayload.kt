/*
 * Serializable per-group count; omitted fields decode as a null group id and zero count.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerGroupCountPayload(
    val groupId: String? = null,
    val count: Long = 0L,
)
