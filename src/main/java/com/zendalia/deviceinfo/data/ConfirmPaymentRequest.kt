/*
 * Sends a payment confirmation for one delivery task. The request carries the caller's key as
 * clientRequestId and the expected result version, and the reply is mapped with expectedStoreId.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryPaymentConfirmationRequest

internal suspend fun CustomerDeliveryRepository.confirmPaymentRequest(
    taskKey: String,
    expectedResultVersion: Long,
    key: String,
): CustomerDeliveryWorkItemData = api.confirmCustomerDeliveryPayment(
    taskKey,
    CustomerDeliveryPaymentConfirmationRequest(
        clientRequestId = key,
        expectedVersion = expectedResultVersion,
    ),
).toData(expectedStoreId)
