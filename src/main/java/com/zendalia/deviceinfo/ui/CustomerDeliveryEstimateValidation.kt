/*
 * Result of validateCustomerDeliveryEstimate: either a ready draft or the field that failed.
 */
package com.zendalia.deviceinfo.ui

sealed interface CustomerDeliveryEstimateValidation {
    data class Valid(val draft: CustomerDeliveryEstimateDraft) : CustomerDeliveryEstimateValidation
    data class Invalid(val error: CustomerDeliveryEstimateError) : CustomerDeliveryEstimateValidation
}
