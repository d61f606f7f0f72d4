/*
 * A serializable record holding an id and its revision.
 */
package com.zendalia.deviceinfo.tracking

import kotlinx.serialization.Serializable

/**
 * When decoding, id and revision are required and reason may be left out.
 */
@Serializable
data class TrackingReceipt(
    val id: String,
    val revision: Long,
    val reason: String = "",
)
