/*
 * Sends a payment-method change for a delivery task with the caller's request id and expected
 * versions, and maps the reply to work-item data for the expected store.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryPaymentMethodChangeRequest

internal suspend fun CustomerDeliveryRepository.changePaymentMethod(taskKey: String,
        expectedResultVersion: Long,
        paymentMethodKey: String,
        expectedPaymentConfigurationVersion: Long?,
        requestId: String): CustomerDeliveryWorkItemData = api.changeCustomerDeliveryPaymentMethod(taskKey, CustomerDeliveryPaymentMethodChangeRequest(requestId, expectedResultVersion, paymentMethodKey, expectedPaymentConfigurationVersion)).toData(expectedStoreId)
