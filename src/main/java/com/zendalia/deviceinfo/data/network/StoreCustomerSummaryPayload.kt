/*
 * Holds one customer's summary as exchanged over the network, with balances, version counters,
 * delivery scheduling values and optional pending delivery and purchase tasks, encoded and decoded
 * by kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Properties without a default, such as id, name and both versions, must be present or decoding
 * fails; defaulted ones fall back to null, an empty list or false when absent.
 */
@Serializable
data class StoreCustomerSummaryPayload(
    val responsibleEmployeeNames: List<String> = emptyList(),
    val id: String,
    val storeId: String,
    val customerType: String,
    val groupId: String? = null,
    val name: String,
    val hasLocation: Boolean,
    val amountBalance: String,
    val emptyBoxBalance: Long,
    val depositBalance: String,
    val lastOrderDate: String? = null,
    val orderQuantity: Long? = null,
    val deliveryIntervalDays: Int? = null,
    val boxesPerDelivery: Long? = null,
    val dailyExpectedProduction: Long? = null,
    val profileVersion: Long,
    val balanceVersion: Long,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val pendingDeliveryTask: PendingCustomerDeliveryTaskPayload? = null,
    val pendingPurchaseTask: PendingCustomerPurchaseTaskPayload? = null,
    val deliveryOrder: Int? = null,
    val hasPendingCollection: Boolean = false,
    val canEmployeeCollect: Boolean = false
)
