/*
 * Sends a deposit deduction for one delivery task. The request guards against stale data with both
 * a result version and a balance version, and the reply is mapped with expectedStoreId.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryDepositDeductionRequest
import java.math.BigDecimal

/**
 * toPlainString never uses exponent notation, so an amount such as 1E+2 is sent as "100".
 */
internal suspend fun CustomerDeliveryRepository.deductDepositRequest(
    taskKey: String,
    expectedResultVersion: Long,
    expectedBalanceVersion: Long,
    deductionAmount: BigDecimal,
    key: String,
): CustomerDeliveryWorkItemData = api.deductCustomerDeliveryDeposit(
    taskKey,
    CustomerDeliveryDepositDeductionRequest(
        clientRequestId = key,
        expectedVersion = expectedResultVersion,
        expectedBalanceVersion = expectedBalanceVersion,
        deductionAmount = deductionAmount.toPlainString(),
    ),
).toData(expectedStoreId)
