/*
 * Serializable evidence file entry; a missing objectHash decodes as an empty string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RechargeEvidenceFilePayload(
    val fileKey: String,
    val storeId: String,
    val status: String,
    val objectHash: String = "",
)
