/*
 * Serializable record pairing a string key and name with a Long count.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryPendingGroup(
    val key: String,
    val name: String,
    val count: Long
)
