/*
 * Serializable coordinates and address, all kept as strings, so no numeric parsing happens here.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerLocationAddressPayload(
    val latitude: String,
    val longitude: String,
    val address: String
)
