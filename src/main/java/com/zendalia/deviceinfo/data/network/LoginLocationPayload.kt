/*
 * Where a login happened: a captured fix, or only a status saying why there is none.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LoginLocationPayload(
    val status: String,
    val precision: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val horizontalAccuracyMeters: Double? = null,
    val provider: String? = null,
    val capturedAt: String? = null
)
