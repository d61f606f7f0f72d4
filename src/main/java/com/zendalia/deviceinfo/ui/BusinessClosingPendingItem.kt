/*
 * Holds a pending-item key with an optional count.
 */
package com.zendalia.deviceinfo.ui

internal data class BusinessClosingPendingItem(
    val key: String,
    val count: Long?
)
