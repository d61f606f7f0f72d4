/*
 * Records a delivery task's payment in the ledger, sending the request id and the expected result
 * version, and maps the reply through toData with expectedStoreId.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryPaymentConfirmationRequest

internal suspend fun CustomerDeliveryRepository.recordPaymentLedger(
    requestId: String,
    taskKey: String,
    expectedResultVersion: Long
): CustomerDeliveryWorkItemData {
    return api.recordCustomerDeliveryPaymentLedger(
        taskKey,
        CustomerDeliveryPaymentConfirmationRequest(requestId, expectedResultVersion)
    ).toData(expectedStoreId)
}
