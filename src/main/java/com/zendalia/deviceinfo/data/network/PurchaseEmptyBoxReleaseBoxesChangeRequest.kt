/*
 * Serializable data holding a client request id, an expected version number and an empty-box
 * count.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseEmptyBoxReleaseBoxesChangeRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val emptyBoxes: Int
)
