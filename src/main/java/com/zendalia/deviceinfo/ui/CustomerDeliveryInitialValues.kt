/*
 * Holds the delivered-box count, returned empty-box count and payment amount as strings.
 */
package com.zendalia.deviceinfo.ui

data class CustomerDeliveryInitialValues(
    val deliveredBoxes: String,
    val returnedEmptyBoxes: String,
    val paymentAmount: String,
)
