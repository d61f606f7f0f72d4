/*
 * Serializable wrapper for a store list; a missing stores field decodes as empty.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreAccessListPayload(
    val stores: List<StoreAccessPayload> = emptyList()
)
