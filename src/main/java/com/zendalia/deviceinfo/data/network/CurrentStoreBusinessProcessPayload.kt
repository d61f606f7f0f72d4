/*
 * Wraps an optional current business process; the custom serializer named below, not generated
 * code, reads and writes it.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable(with = CurrentBusinessProcessSerializer::class)
data class CurrentStoreBusinessProcessPayload(
    val businessProcess: StoreBusinessProcessDetailsPayload? = null,
)
