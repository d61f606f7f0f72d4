/*
 * Serializable request carrying a client request ID, the content's MIME type and its file size.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeIdentityUploadAuthorizationRequest(
    val clientRequestId: String,
    val mimeType: String,
    val fileSize: Long,
)
