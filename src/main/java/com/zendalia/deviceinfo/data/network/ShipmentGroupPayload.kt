/*
 * Holds a shipment group's id and name as a kotlinx.serialization value.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentGroupPayload(
    val id: String,
    val name: String
)
