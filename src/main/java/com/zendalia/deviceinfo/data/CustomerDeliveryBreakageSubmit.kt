/*
 * Sends a breakage deduction for a delivery task through the repository's api and converts the
 * reply with toData, using the repository's expectedStoreId.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryBreakageRequest
import java.math.BigDecimal

/**
 * The amount goes out through toPlainString, so a BigDecimal such as 1E+1 is sent as 10 and never
 * in exponent form.
 */
internal suspend fun CustomerDeliveryRepository.submitBreakage(
    requestId: String,
    taskKey: String,
    expectedResultVersion: Long,
    deductionAmount: BigDecimal,
    reason: String
): CustomerDeliveryWorkItemData = api.addCustomerDeliveryBreakage(
    taskKey = taskKey,
    request = CustomerDeliveryBreakageRequest(
        clientRequestId = requestId,
        expectedVersion = expectedResultVersion,
        deductionAmount = deductionAmount.toPlainString(),
        reason = reason
    )
).toData(expectedStoreId)
