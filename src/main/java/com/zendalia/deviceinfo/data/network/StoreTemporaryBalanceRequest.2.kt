/*
 * Serializable request body whose fields, including amount, are all plain strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When callers omit paymentMethodType, it is sent as CASH.
 */
@Serializable
data class StoreTemporaryBalanceRequest(
    val clientRequestId: String,
    val type: String,
    val purpose: String,
    val amount: String,
    val remark: String,
    val paymentMethodType: String = "CASH",
    val expectedStoreId: String = "",
    val expectedUserId: String = "",
)
