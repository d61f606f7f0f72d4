/*
 * Groups returned boxes, entered payment and calculated payment, all kept as strings.
 */
package com.zendalia.deviceinfo.ui

data class CustomerDeliveryLinkedValues(
    val returnedEmptyBoxes: String,
    val paymentAmount: String,
    val calculatedPaymentAmount: String,
)
