/*
 * Immutable value: covered quick-action count, starting index (default 1) and optional message
 * resource.
 */
package com.zendalia.deviceinfo.ui

internal data class DeliveryQuickActionMask(
    val coveredActionCount: Int,
    val messageRes: Int?,
    val firstCoveredActionIndex: Int = 1,
)
