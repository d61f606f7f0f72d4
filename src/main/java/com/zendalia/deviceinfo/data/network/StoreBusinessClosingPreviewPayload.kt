/*
 * Groups a business process, its closing check and optional inventory values into one serializable
 * record.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only currentInventory and checkVersion have defaults, so only they may be absent when decoded.
 */
@Serializable
data class StoreBusinessClosingPreviewPayload(
    val process: StoreBusinessProcessPayload,
    val check: StoreBusinessClosingCheckPayload,
    val currentInventory: StoreCurrentInventoryValuesPayload? = null,
    val checkVersion: String = ""
)
