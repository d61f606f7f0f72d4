/*
 * One payment method offered when a delivery is completed: its key, type and display name.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryCompletionMethod(
    val key: String,
    val type: String,
    val name: String
)
