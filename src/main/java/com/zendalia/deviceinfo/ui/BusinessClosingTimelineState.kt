/*
 * Closing timeline screen state: items and total, loading and error flags, next-page availability,
 * caption and update text.
 */
package com.zendalia.deviceinfo.ui

data class BusinessClosingTimelineState(
    val items: List<BusinessClosingTimelineItem> = emptyList(),
    val total: Int = 0,
    val loading: Boolean = false,
    val error: String? = null,
    val nextAvailable: Boolean = false,
    val caption: String = "",
    val updatedAtText: String = "",
)
