/*
 * Describes one stored image in a numbered slot with its URLs; mimeType, hash and algorithm
 * default to empty strings, and fileSize defaults to zero.
 */
package com.zendalia.deviceinfo.data

data class StoreCustomerImage(
    val slot: Int,
    val fileKey: String,
    val publicUrl: String,
    val thumbnailUrl: String,
    val mimeType: String = "",
    val fileSize: Long = 0L,
    val objectHash: String = "",
    val integrityAlgorithm: String = ""
)
