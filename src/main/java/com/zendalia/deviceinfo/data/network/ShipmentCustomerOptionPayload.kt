/*
 * Serializable customer option; an omitted groupId decodes as null.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentCustomerOptionPayload(
    val id: String,
    val name: String,
    val groupId: String? = null
)
