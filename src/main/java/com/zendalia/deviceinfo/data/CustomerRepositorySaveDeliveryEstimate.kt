/*
 * Validates a customer's delivery estimate, sends it to the server with the expected profile
 * version, and maps the reply into a customer detail tagged as a delivery change.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.StoreCustomerDeliveryEstimateRequest

internal suspend fun CustomerRepository.saveDeliveryEstimate(
    onlyAutomation: Boolean,
    autoDeliveryEstimateEnabled: Boolean?,
    deliveryIntervalDays: Int,
    boxesPerDelivery: Int,
    customerId: String,
    expectedProfileVersion: Long,
    nextDeliveryDate: String?,
): StoreCustomerDetail {
    // && binds tighter than ||, so this check passes in two cases: an automation-only call with a
    // non-null toggle, or a positive interval and box count. For example, onlyAutomation true with
    // a null toggle and an interval of 0 fails.
    require(onlyAutomation && autoDeliveryEstimateEnabled != null || deliveryIntervalDays > 0 && boxesPerDelivery > 0) { "送货预计值必须大于0" }
    val customerPortableId = requirePortableId(customerId)
    // Automation-only updates leave the manual interval and box count out of the request.
    val payload = api.updateStoreCustomerDeliveryEstimate(
        customerId = customerPortableId,
        request = StoreCustomerDeliveryEstimateRequest(
            deliveryIntervalDays = deliveryIntervalDays.takeUnless { onlyAutomation },
            boxesPerDelivery = boxesPerDelivery.toLong().takeUnless { onlyAutomation },
            expectedProfileVersion = expectedProfileVersion,
            nextDeliveryDate = nextDeliveryDate,
            autoDeliveryEstimateEnabled = autoDeliveryEstimateEnabled,
        ),
    )
    return mapDetail(payload, "DELIVERY")
}
