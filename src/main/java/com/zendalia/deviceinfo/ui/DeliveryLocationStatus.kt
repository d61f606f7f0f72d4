/*
 * Results of comparing a completion point with the customer's stored location.
 */
package com.zendalia.deviceinfo.ui

internal enum class DeliveryLocationStatus {
    MISSING,
    UNAVAILABLE,
    CORRECT,
    OFFSET
}
