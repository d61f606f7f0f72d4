/*
 * Serializable record of one stored customer image: key, slot, URLs and optional file metadata.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Fields absent from input decode to their empty-string or zero defaults.
 */
@Serializable
data class StoreCustomerImagePayload(
    val fileKey: String,
    val slot: String,
    val publicUrl: String,
    val thumbnailUrl: String,
    val mimeType: String = "",
    val fileSize: Long = 0L,
    val objectHash: String = "",
    val integrityAlgorithm: String = ""
)
