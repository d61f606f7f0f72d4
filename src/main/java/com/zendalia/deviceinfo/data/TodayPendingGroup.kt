package com.zendalia.deviceinfo.data

/**
 * Describes one group of pending customers and its pending count.
 */
internal data class TodayPendingGroup(val id: String, val name: String, val count: Long)
