/*
 * Groups five required string fields into one record that kotlinx.serialization can encode and
 * decode.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class QuickCreateReceipt(
    val storeId: String,
    val userId: String,
    val customerType: String,
    val customerId: String,
    val name: String
)
