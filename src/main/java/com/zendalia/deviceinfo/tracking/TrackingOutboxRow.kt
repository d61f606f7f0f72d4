/*
 * Plain row pairing a scope string with a payload string, without id or captured.
 */
package com.zendalia.deviceinfo.tracking

data class TrackingOutboxRow(
    val scope: String,
    val payload: String
)
