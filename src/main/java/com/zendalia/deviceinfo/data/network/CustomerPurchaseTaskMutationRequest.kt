/*
 * Serializable mutation request body; reason defaults to an empty string, so callers may omit it.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerPurchaseTaskMutationRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val reason: String = ""
)
