/*
 * Holds a range start and total as Longs, visible only within this module.
 */
package com.zendalia.deviceinfo.data.network

internal data class ContentRange(
    val start: Long,
    val total: Long
)
