/*
 * One page of delivery collections, with the cursor string for the next page and a total count.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryCollectionPagePayload(
    val collections: List<DeliveryCollectionPayload>,
    val nextCursor: String,
    val totalCount: Long,
)
