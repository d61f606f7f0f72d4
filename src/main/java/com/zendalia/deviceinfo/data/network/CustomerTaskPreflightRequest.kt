/*
 * Serializable body carrying one customer type and a list of customer ids.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerTaskPreflightRequest(
    val customerType: String,
    val customerIds: List<String>
)
