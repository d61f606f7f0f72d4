/*
 * Serializable body for creating a help request; contact fields default to null, so callers may
 * leave them out.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class HelpRequestCreateRequest(
    val requestType: String,
    val title: String,
    val content: String,
    val contactName: String? = null,
    val contactPhone: String? = null,
    val preferredContactAt: String? = null,
)
