/*
 * Serializable upload request giving the logo's MIME type and size plus expected store and
 * account.
 */
package com.zendalia.deviceinfo.printer

import kotlinx.serialization.Serializable

@Serializable
internal data class PrinterLogoUploadRequest(
    val clientRequestId: String,
    val mimeType: String,
    val fileSize: Long,
    val expectedStoreId: String,
    val expectedAccountId: String,
)
