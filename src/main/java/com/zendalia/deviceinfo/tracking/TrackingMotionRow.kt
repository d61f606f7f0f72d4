/*
 * Plain row of scope, captured and string payload; id defaults to 0, acknowledged to false.
 */
package com.zendalia.deviceinfo.tracking

data class TrackingMotionRow(
    val id: Long = 0,
    val scope: String,
    val captured: Long,
    val payload: String,
    val acknowledged: Boolean = false
)
