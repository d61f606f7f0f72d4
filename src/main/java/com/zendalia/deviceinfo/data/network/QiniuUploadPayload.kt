/*
 * Serializable record of an uploaded file's keys, content hash, byte size and MIME type.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class QiniuUploadPayload(
    val fileKey: String,
    val key: String,
    val hash: String,
    val fileSize: Long,
    val mimeType: String
)
