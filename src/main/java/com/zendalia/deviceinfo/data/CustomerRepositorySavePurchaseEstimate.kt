/*
 * Validates a customer's expected daily production, submits it with the expected profile version,
 * and returns the updated detail mapped as a purchase change.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.StoreCustomerPurchaseEstimateRequest

internal suspend fun CustomerRepository.savePurchaseEstimate(
    dailyExpectedProduction: Int?,
    autoPurchaseProductionEnabled: Boolean?,
    customerId: String,
    expectedProfileVersion: Long,
): StoreCustomerDetail {
    // A non-null production must lie in 1..9,999,999, and then the toggle is not checked, so 0
    // fails even with the toggle set. Only a null production falls back to requiring a non-null
    // toggle.
    require(
        dailyExpectedProduction?.let { it in 1 until 10_000_000 }
            ?: (autoPurchaseProductionEnabled != null)
    ) {
        "预计产量必须大于0"
    }
    val customerPortableId = requirePortableId(customerId)
    val payload = api.updateStoreCustomerPurchaseEstimate(
        customerId = customerPortableId,
        request = StoreCustomerPurchaseEstimateRequest(
            dailyExpectedProduction = dailyExpectedProduction?.toLong(),
            expectedProfileVersion = expectedProfileVersion,
            autoPurchaseProductionEnabled = autoPurchaseProductionEnabled,
        ),
    )
    return mapDetail(payload, "PURCHASE")
}
