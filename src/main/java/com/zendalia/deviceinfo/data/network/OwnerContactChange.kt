/*
 * Kotlinx-serializable payload carrying a store id, new contact name and phone, expected name and
 * phone values, and a client request id.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class OwnerContactChange(
    val storeId: String,
    val contactName: String,
    val contactPhone: String,
    val expectedContactName: String,
    val expectedContactPhone: String,
    val clientRequestId: String
)
