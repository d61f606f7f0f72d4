/*
 * Whether a pending-delivery item can move up or down.
 */
package com.zendalia.deviceinfo.ui

internal data class PendingDeliveryMovementAvailability(
    val canMoveUp: Boolean,
    val canMoveDown: Boolean
)
