/*
 * Serializable upload grant: the destination, token, expiry text and byte-size limit for one file.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class FileUploadAuthorizationPayload(
    val fileKey: String,
    val objectKey: String,
    val uploadUrl: String,
    val uploadToken: String,
    val expiresAt: String,
    val maximumFileSizeBytes: Long,
)
