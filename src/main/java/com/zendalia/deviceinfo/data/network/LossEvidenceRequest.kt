/*
 * Serializable payload describing one evidence file's MIME type and fileSize, linked to a loss by
 * lossRequestId.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LossEvidenceRequest(
    val clientRequestId: String,
    val lossRequestId: String,
    val mimeType: String,
    val fileSize: Long,
)
