/*
 * Serializable pairing of a client request id with the version it expects.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
internal data class PublicAssistanceMutation(val clientRequestId: String, val expectedVersion: Long)
