/*
 * Serializable pair of actor name and modification time, both plain strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryReviewRevisionSummary(
    val actorName: String,
    val modifiedAt: String
)
