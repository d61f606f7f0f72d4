/*
 * Holds one store's pending payment settlement as a flat record that kotlinx.serialization can
 * encode and decode by property name.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Amounts and balances are kept as strings, while the two fund version fields are Long; every
 * property is required and has no default.
 */
@Serializable
data class StorePendingPaymentSettlementPayload(
    val id: String,
    val settlementKey: String,
    val storeId: String,
    val businessProcessId: String,
    val customerId: String,
    val paymentId: String,
    val paymentReason: String,
    val clientRequestId: String,
    val paymentAmount: String,
    val paymentMethod: String,
    val balanceBefore: String,
    val balanceAfter: String,
    val fundVersionBefore: Long,
    val fundVersionAfter: Long,
    val inventoryRecordId: String,
    val createdByUserId: String,
    val createdAt: String
)
