/*
 * Parses the two text fields after trimming them. Reports the first one that is missing,
 * non-numeric or outside 1 to 9,999,999, checking the interval before the box count.
 */
package com.zendalia.deviceinfo.ui

fun validateCustomerDeliveryEstimate(
    intervalDaysText: String,
    boxesPerDeliveryText: String
): CustomerDeliveryEstimateValidation {
    val intervalDays = intervalDaysText.trim().toIntOrNull()
    // Example: "0" or "abc" yields INTERVAL_DAYS even if the box text is also invalid.
    if (intervalDays == null || intervalDays !in 1..9_999_999) {
        return CustomerDeliveryEstimateValidation.Invalid(CustomerDeliveryEstimateError.INTERVAL_DAYS)
    }
    val boxesPerDelivery = boxesPerDeliveryText.trim().toIntOrNull()
    if (boxesPerDelivery == null || boxesPerDelivery !in 1..9_999_999) {
        return CustomerDeliveryEstimateValidation.Invalid(CustomerDeliveryEstimateError.BOXES_PER_DELIVERY)
    }
    return CustomerDeliveryEstimateValidation.Valid(
        CustomerDeliveryEstimateDraft(intervalDays, boxesPerDelivery)
    )
}
