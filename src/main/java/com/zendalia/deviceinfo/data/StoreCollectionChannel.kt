/*
 * Serializable record of one collection channel type and whether it is enabled.
 */
package com.zendalia.deviceinfo.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreCollectionChannel(
    val type: String,
    val enabled: Boolean,
)
