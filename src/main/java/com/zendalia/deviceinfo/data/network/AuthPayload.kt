/*
 * Bundles an access token, its expiry text and bootstrap data into one serializable value.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthPayload(
    val accessToken: String,
    val expiresAt: String,
    val bootstrap: BootstrapPayload,
)
