/*
 * Each move direction carries a signed index offset: up subtracts one, down adds one.
 */
package com.zendalia.deviceinfo.ui

internal enum class PurchasePendingMoveDirection(val offset : Int) {
    UP(-1),
    DOWN(1)
}
