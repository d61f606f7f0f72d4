/*
 * Carries a serializable customer-change result and derives the customer's pending-review flag
 * from its disposition.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerChangeResult(
    val disposition: String,
    val customer: StoreCustomerPayload,
    val deliveryOrder: CustomerDeliveryOrderInfo? = null,
    val requestKey: String? = null,
) {
    // The customer with its pending-review flag taken from the disposition.
    fun effectiveCustomer(): StoreCustomerPayload {
        // Only an exact match sets the flag; any other disposition sets it false, overriding
        // whatever value the payload held.
        return customer.copy(changePendingReview = disposition == "PENDING_REVIEW")
    }
}
