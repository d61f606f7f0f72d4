/*
 * Holds one to-do entry's labels, pending count and click action.
 */
package com.zendalia.deviceinfo.ui

internal data class StoreTodoItem(
    val titleRes: Int,
    val iconRes: Int,
    val iconTintColorRes: Int,
    val pendingCount: Int,
    val onClick: () -> Unit,
)
