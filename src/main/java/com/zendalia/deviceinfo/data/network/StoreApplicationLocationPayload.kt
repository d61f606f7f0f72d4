/*
 * Where a store application was made: a captured fix, or only a status saying why there is none.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreApplicationLocationPayload(
    val status: String,
    val precision: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Double? = null,
    val provider: String? = null,
    val capturedAt: String? = null,
    val address: String? = null,
)
