/*
 * Serializable pairing of a remark text with its "at" string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class BusinessHistoryRemark(
    val at: String,
    val remark: String
)
