/*
 * Serializable body holding only the box weight, as a String, with no store or updater fields.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreBasicSettingsRequest(
    val boxWeightKg: String,
)
