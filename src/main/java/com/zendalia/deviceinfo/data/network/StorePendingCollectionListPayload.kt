/*
 * Serializable list of one store's pending collections; totalCount is a separate field, not
 * checked against the list's size.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StorePendingCollectionListPayload(
    val storeId: String,
    val totalCount: Int,
    val collections: List<StorePendingCollectionPayload>,
)
