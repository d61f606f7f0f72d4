/*
 * Serializable record pairing a client request id with a MIME type and a Long file size.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerFileUploadAuthorizationRequest(
    val clientRequestId: String,
    val mimeType: String,
    val fileSize: Long
)
