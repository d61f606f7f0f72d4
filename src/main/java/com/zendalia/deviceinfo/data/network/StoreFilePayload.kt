/*
 * Serializable record of one stored file: its store and business links, object key, MIME type,
 * byte size, hash, public URL and status.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Every property is required, with no default or nullable type.
 */
@Serializable
data class StoreFilePayload(
    val fileKey: String,
    val storeId: String,
    val businessType: String,
    val businessKey: String,
    val objectKey: String,
    val mimeType: String,
    val fileSize: Long,
    val objectHash: String,
    val publicUrl: String,
    val status: String,
    val confirmedAt: String
)
