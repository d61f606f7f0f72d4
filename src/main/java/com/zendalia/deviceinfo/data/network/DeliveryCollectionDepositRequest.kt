/*
 * Request body for depositing an amount against a delivery collection, serialized with kotlinx.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Callers may omit the scene, which defaults to "DELIVERY", and the balance version, which
 * defaults to null.
 */
@Serializable
data class DeliveryCollectionDepositRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val amount: String,
    val collectionScene: String = "DELIVERY",
    val expectedBalanceVersion: Long? = null,
)
