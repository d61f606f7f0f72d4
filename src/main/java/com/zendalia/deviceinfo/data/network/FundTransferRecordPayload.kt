/*
 * Carries one recorded fund transfer between two parties, with its amount as text and a nested
 * store inventory payload.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming any of them changes the wire format.
 */
@Serializable
data class FundTransferRecordPayload(
    val id: String,
    val storeId: String,
    val clientRequestId: String,
    val from: String,
    val to: String,
    val amount: String,
    val remark: String,
    val recordedAt: String,
    val fundVersion: Long,
    val inventory: StoreInventoryPayload,
)
