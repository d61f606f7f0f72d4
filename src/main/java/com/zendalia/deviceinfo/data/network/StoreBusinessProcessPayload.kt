/*
 * Serializable record of a store business process, pairing who started it and when with optional
 * closing details and service points.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding, or decoding fails; the nullable fields
 * become null when absent.
 */
@Serializable
data class StoreBusinessProcessPayload(
    val id: String,
    val processKey: String,
    val storeId: String,
    val startedByUserId: String,
    val clientRequestId: String,
    val status: String,
    val startedAt: String,
    val closedByUserId: String? = null,
    val closedAt: String? = null,
    val servicePoints: ServicePointAccount? = null
)
