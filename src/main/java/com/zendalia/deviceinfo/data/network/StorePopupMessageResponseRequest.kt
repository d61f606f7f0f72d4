/*
 * Holds the one action string this serializable request carries.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StorePopupMessageResponseRequest(
    val action: String,
)
