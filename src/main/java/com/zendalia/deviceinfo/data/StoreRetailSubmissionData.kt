/*
 * Carries one retail sale submission, with quantity, prices and amount kept as strings and opened
 * boxes as a count.
 */
package com.zendalia.deviceinfo.data

data class StoreRetailSubmissionData(
    val clientRequestId: String,
    val quantityKg: String,
    val expectedRetailPrice: String,
    val receivableAmount: String,
    val paymentMethodKey: String,
    val openedBoxes: Long
)
