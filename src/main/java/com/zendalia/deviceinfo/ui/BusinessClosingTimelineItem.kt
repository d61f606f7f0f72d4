/*
 * One timeline row with a stable key, axis time, title, optional text and status.
 */
package com.zendalia.deviceinfo.ui

data class BusinessClosingTimelineItem(
    val key: String,
    val timeText: String,
    val title: String,
    val subtitle: String = "",
    val detail: String = "",
    val status: BusinessClosingTimelineStatus? = null,
)
