package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Request to confirm a file upload
 */
@Serializable
data class FileUploadConfirmationRequest(
    val objectKey: String,
    val hash: String,
    val fileSize: Long,
    val mimeType: String
)
