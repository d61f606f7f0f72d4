/*
 * Serializable body for creating a customer group; the description defaults to empty when omitted.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerGroupCreateRequest(
    val customerType: String,
    val name: String,
    val description: String = ""
)
