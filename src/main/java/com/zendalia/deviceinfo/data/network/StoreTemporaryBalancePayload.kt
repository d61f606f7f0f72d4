/*
 * Serializable record of one temporary store balance change, holding before and after cash and
 * fund figures, fund versions and an inventory snapshot.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The three defaulted trailing fields may be absent from decoded input, and amounts are kept as
 * strings.
 */
@Serializable
data class StoreTemporaryBalancePayload(
    val id: String,
    val storeId: String,
    val businessProcessId: String,
    val createdByUserId: String,
    val clientRequestId: String,
    val type: String,
    val purpose: String,
    val amount: String,
    val remark: String,
    val paymentMethodName: String,
    val cashBalanceBefore: String,
    val cashBalanceAfter: String,
    val fundVersionBefore: Long,
    val fundVersionAfter: Long,
    val inventory: StoreInventoryPayload,
    val createdAt: String,
    val paymentMethodType: String = "CASH",
    val fundBalanceBefore: String = "",
    val fundBalanceAfter: String = "",
)
