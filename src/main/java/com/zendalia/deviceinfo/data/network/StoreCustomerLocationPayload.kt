/*
 * Decoded coordinate pair kept as strings; both are required, so a missing key fails decoding.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerLocationPayload(
    val latitude: String,
    val longitude: String,
)
