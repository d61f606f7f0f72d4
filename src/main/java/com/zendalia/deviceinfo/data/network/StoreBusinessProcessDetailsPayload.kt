/*
 * Serializable payload pairing one business process with separate purchase and delivery lists,
 * both made of the same child-process payload type.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreBusinessProcessDetailsPayload(
    val process: StoreBusinessProcessPayload,
    val purchaseProcesses: List<StoreChildProcessPayload>,
    val deliveryProcesses: List<StoreChildProcessPayload>,
)
