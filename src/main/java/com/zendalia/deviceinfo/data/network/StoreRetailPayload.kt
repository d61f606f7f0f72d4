/*
 * Holds one store retail sale record for kotlinx serialization, with quantities and money amounts
 * kept as strings, the opened box count as a Long, and a nested inventory payload.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreRetailPayload(
    val id: String,
    val storeId: String,
    val businessProcessId: String,
    val recordedByUserId: String,
    val clientRequestId: String,
    val quantityKg: String,
    val retailUnitPrice: String,
    val automaticReceivableAmount: String,
    val receivableAmount: String,
    val paymentMethodKey: String,
    val paymentMethodType: String,
    val paymentMethodName: String,
    val openedBoxes: Long,
    val boxWeightKg: String,
    val inventory: StoreInventoryPayload,
    val createdAt: String,
)
