/*
 * Serializable wrapper whose current entry becomes null when absent from decoded input.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
internal data class PublicAssistancePagePayload(val current: PublicAssistancePayload? = null)
