/*
 * Carries one temporary balance entry for a store task as a kotlinx-serializable value, keeping
 * amount and creation time as strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Encoded keys come from these property names, so renaming one changes the serialized form.
 */
@Serializable
data class StoreTaskTemporaryBalancePayload(
    val id: String,
    val taskKey: String,
    val clientRequestId: String,
    val type: String,
    val purpose: String,
    val amount: String,
    val remark: String,
    val taskVersion: Long,
    val createdAt: String,
)
