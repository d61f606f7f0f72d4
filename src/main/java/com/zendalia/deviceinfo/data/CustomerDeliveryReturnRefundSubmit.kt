/*
 * Sends a return refund for a delivery task, giving the returned weight, empty boxes and
 * deduction, and converts the reply with toData, using expectedStoreId.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryReturnRefundRequest
import java.math.BigDecimal

/**
 * Weight and deduction are sent as plain decimal strings, while the box count is passed as an Int
 * unchanged.
 */
internal suspend fun CustomerDeliveryRepository.submitReturnRefund(
    requestId: String,
    taskKey: String,
    expectedResultVersion: Long,
    returnWeightKg: BigDecimal,
    returnedEmptyBoxes: Int,
    deductionAmount: BigDecimal
): CustomerDeliveryWorkItemData = api.addCustomerDeliveryReturnRefund(
    taskKey = taskKey,
    request = CustomerDeliveryReturnRefundRequest(
        clientRequestId = requestId,
        expectedVersion = expectedResultVersion,
        returnWeightKg = returnWeightKg.toPlainString(),
        returnedEmptyBoxes = returnedEmptyBoxes,
        deductionAmount = deductionAmount.toPlainString()
    )
).toData(expectedStoreId)
