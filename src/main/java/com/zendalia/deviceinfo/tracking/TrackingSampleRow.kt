/*
 * Immutable row for one captured payload in a scope, unacknowledged by default.
 */
package com.zendalia.deviceinfo.tracking

data class TrackingSampleRow(
    val id: String,
    val scope: String,
    val captured: Long,
    val payload: String,
    val acknowledged: Boolean = false,
)
