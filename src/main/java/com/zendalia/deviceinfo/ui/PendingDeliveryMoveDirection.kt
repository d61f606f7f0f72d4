/*
 * Direction of a move, given as an index offset.
 */
package com.zendalia.deviceinfo.ui

internal enum class PendingDeliveryMoveDirection(val offset: Int) { UP(-1), DOWN(1) }
