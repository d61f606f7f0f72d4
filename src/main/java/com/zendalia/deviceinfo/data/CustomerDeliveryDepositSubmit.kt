/*
 * Sends a deposit for a delivery task and converts the server's reply with toData, using the
 * repository's expectedStoreId.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryDepositRequest
import java.math.BigDecimal

/**
 * toPlainString keeps the deposit amount free of exponent notation.
 */
internal suspend fun CustomerDeliveryRepository.submitDeposit(
    requestId: String,
    taskKey: String,
    expectedResultVersion: Long,
    depositAmount: BigDecimal
): CustomerDeliveryWorkItemData = api.addCustomerDeliveryDeposit(
    taskKey = taskKey,
    request = CustomerDeliveryDepositRequest(
        clientRequestId = requestId,
        expectedVersion = expectedResultVersion,
        depositAmount = depositAmount.toPlainString()
    )
).toData(expectedStoreId)
