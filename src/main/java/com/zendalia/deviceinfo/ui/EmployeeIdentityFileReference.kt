/*
 * Serializable record of a confirmed identity file, holding its key, MIME type, size, confirmation
 * time and thumbnail URL.
 */
package com.zendalia.deviceinfo.ui

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeIdentityFileReference(
    val fileKey: String,
    val mimeType: String,
    val fileSize: Long,
    val confirmedAt: String,
    val thumbnailUrl: String
)
