/*
 * Pairs two flags telling whether a pending customer may move up or down.
 */
package com.zendalia.deviceinfo.ui

internal data class PurchasePendingMovementAvailability(
    val canMoveUp : Boolean,
    val canMoveDown : Boolean
)
