/*
 * Submits a delivery completion with box counts, payment method, amounts and handling remarks,
 * then maps the server's reply to work-item data for the expected store.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryCompletionRequest

import java.math.BigDecimal

/**
 * Amounts are sent through toPlainString, so a BigDecimal of 1E+3 goes out as 1000 and never in
 * exponent form.
 */
internal suspend fun CustomerDeliveryRepository.complete(taskKey: String,
        paymentAmount: BigDecimal,
        expectedUnitPrice: BigDecimal,
        expectedVersion: Long,
        deliveredBoxes: Int,
        returnedEmptyBoxes: Int,
        paymentMethodKey: String,
        emptyBoxHandling: String,
        emptyBoxRemark: String,
        amountHandling: String,
        amountRemark: String,
        expectedPaymentConfigurationVersion: Long?,
        requestId: String): CustomerDeliveryWorkItemData = api.completeCustomerDeliveryTask(taskKey, CustomerDeliveryCompletionRequest(requestId, expectedVersion, deliveredBoxes, returnedEmptyBoxes, paymentMethodKey, paymentAmount.toPlainString(), expectedUnitPrice.toPlainString(), emptyBoxHandling, emptyBoxRemark, amountHandling, amountRemark, expectedPaymentConfigurationVersion)).toData(expectedStoreId)
