/*
 * Serializable record of a task's preparation payload before and after an adjustment, with its
 * task version.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseClosingAdjustmentPayload(
    val id: String,
    val taskKey: String,
    val before: StoreTaskPreparationPayload,
    val after: StoreTaskPreparationPayload,
    val taskVersion: Long,
    val createdAt: String,
)
