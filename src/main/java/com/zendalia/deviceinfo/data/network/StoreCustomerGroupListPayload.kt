/*
 * Decoded groups and responsibilities; a field absent from the input becomes an empty list.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerGroupListPayload(
    val groups: List<StoreCustomerGroupPayload> = emptyList(),
    val responsibilities: List<StoreCustomerGroupResponsibilityPayload> = emptyList()
)
