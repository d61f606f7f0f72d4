/*
 * Holds one store customer group decoded by kotlinx.serialization; every field is required except
 * description, which defaults to an empty string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerGroupPayload(
    val description: String = "",
    val id: String,
    val storeId: String,
    val customerType: String,
    val name: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
)
