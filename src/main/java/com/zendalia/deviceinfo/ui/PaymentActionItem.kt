/*
 * Holds a payment action's text and colour resources and its click callback.
 */
package com.zendalia.deviceinfo.ui

data class PaymentActionItem(
    val textRes: Int,
    val colorRes: Int,
    val onClick: () -> Unit
)
