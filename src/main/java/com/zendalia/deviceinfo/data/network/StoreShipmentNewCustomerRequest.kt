/*
 * Serializable data carrying a customer name; contact name and phone default to empty strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreShipmentNewCustomerRequest(
    val name: String,
    val contactName: String = "",
    val contactPhone: String = ""
)
