/*
 * Carries one store's customer shipment option items and a nullable nextCursor, serialized by
 * kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentOptionsPayload(
    val storeId: String,
    val items: List<ShipmentCustomerOptionPayload>,
    val nextCursor: String?
)
