/*
 * Serializable wrapper for store file records; when the serialized data omits records, it defaults
 * to an empty list.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreFileListPayload(
    val records: List<StoreFilePayload> = emptyList()
)
