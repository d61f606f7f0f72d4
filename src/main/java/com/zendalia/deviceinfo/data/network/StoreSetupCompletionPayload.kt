/*
 * Serializable body reporting whether basic settings and store inventory setup are each completed.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreSetupCompletionPayload(
    val basicSettingsCompleted: Boolean,
    val storeInventoryCompleted: Boolean
)
