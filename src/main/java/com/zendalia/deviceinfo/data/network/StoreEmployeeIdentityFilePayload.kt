/*
 * Serializable record of a file's key, MIME type, size and confirmedAt text; thumbnailUrl has a
 * default, so decoded input may omit it.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreEmployeeIdentityFilePayload(
    val fileKey: String,
    val mimeType: String,
    val fileSize: Long,
    val confirmedAt: String,
    val thumbnailUrl: String = "",
)
