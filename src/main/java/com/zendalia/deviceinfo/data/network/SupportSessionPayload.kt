/*
 * Carries a support token and its expiry time, both kept as unparsed strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SupportSessionPayload(
    val supportToken: String,
    val expiresAt: String
)
