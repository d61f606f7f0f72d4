/*
 * Serializable wrapper whose conversation becomes null when it is missing from the input.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CancellationSupportPayload(
    val conversation: HelpRequestDetailPayload? = null,
)
