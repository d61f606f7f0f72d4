/*
 * Serializable record of one customer operation and its box count; the trailing fields have
 * defaults, so payloads that omit them still decode.
 */
package com.zendalia.deviceinfo.tracking

import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation
import kotlinx.serialization.Serializable

@Serializable
data class TrackingBookkeeping(
    val id: String,
    val customerId: String,
    val customerName: String,
    val operation: String,
    val occurredAt: String,
    val boxes: Int,
    val stopId: String = "",
    val location: DeliveryCompletionLocation? = null,
    val offset: Boolean? = null,
    val distanceMeters: Double? = null,
)
