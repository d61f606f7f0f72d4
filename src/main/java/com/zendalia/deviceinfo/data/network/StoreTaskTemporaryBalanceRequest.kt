/*
 * Carries one temporary balance request; kotlinx.serialization encodes every property under its
 * own name, none optional.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreTaskTemporaryBalanceRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val type: String,
    val purpose: String,
    val amount: String,
    val remark: String
)
