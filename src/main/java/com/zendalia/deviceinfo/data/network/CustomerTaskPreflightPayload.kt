/*
 * Serializable body pairing a store and customer type with a list of preflight items.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerTaskPreflightPayload(
    val storeId: String,
    val customerType: String,
    val items: List<CustomerTaskPreflightItem>
)
