/*
 * Serializable request body holding a quick collection's amount, payment method, difference
 * handling and remark, with the store, account and balance version the sender expects.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental in kotlinx.serialization.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CustomerQuickCollectionRequest(
    val clientRequestId: String,
    val expectedStoreId: String,
    val expectedAccountId: String,
    val expectedBalanceVersion: Long,
    val receivedAmount: String,
    val paymentMethod: String,
    val differenceHandling: String,
    val remark: String,
    // Left out of the payload when empty
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val parts: List<DeliveryCombinedPayment> = emptyList(),
)
