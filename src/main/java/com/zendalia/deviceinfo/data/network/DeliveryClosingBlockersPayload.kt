/*
 * Serializable count of pending cash collections with their total amount as a string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryClosingBlockersPayload(
    val pendingCashCollections: Long,
    val pendingCashCollectionAmount: String,
)
