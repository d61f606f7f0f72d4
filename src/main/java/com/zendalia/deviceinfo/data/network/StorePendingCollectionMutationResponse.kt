/*
 * Serializable reply to a pending-collection change, reporting only whether it succeeded.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StorePendingCollectionMutationResponse(
    val success: Boolean,
)
