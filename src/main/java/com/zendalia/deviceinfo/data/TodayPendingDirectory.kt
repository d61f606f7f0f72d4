/*
 * Holds the business date, the total pending count and the visible groups.
 */
package com.zendalia.deviceinfo.data

internal data class TodayPendingDirectory(
    val date: String,
    val total: Long,
    val groups: List<TodayPendingGroup>
)
