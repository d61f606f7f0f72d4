/*
 * Two-state flag for whether a payment option is shown as available.
 */
package com.zendalia.deviceinfo.ui

internal enum class PurchaseCustomerPaymentVisualState {
    UNAVAILABLE,
    AVAILABLE
}
