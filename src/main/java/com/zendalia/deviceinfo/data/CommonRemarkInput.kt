/*
 * Serializable input carrying expected user and store ids, a client request id, version and text.
 */
package com.zendalia.deviceinfo.data

import kotlinx.serialization.Serializable

@Serializable
data class CommonRemarkInput(
    val expectedUserId: String,
    val expectedStoreId: String,
    val clientRequestId: String,
    val version: Long = 0,
    val text: String = ""
)
