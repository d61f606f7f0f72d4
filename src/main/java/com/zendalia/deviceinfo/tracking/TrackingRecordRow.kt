/*
 * Immutable row pairing a scoped id and revision with payload, capture time, pending flag and
 * optional rejection.
 */
package com.zendalia.deviceinfo.tracking

data class TrackingRecordRow(
    val scope: String,
    val id: String,
    val revision: Long,
    val payload: String,
    val captured: Long,
    val pending: Boolean = true,
    val rejection: String? = null,
)
