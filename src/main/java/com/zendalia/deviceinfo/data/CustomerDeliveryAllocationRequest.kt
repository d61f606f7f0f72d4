/*
 * Turns a completion draft into the network completion request, adding the caller's request id and
 * version.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryCompletionRequest
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionDraft

/**
 * Draft fields map one to one; the draft names no payment method, so the key goes out empty and the
 * collection is settled afterwards. BigDecimal amounts go out via toPlainString, so 1E+2 is sent
 * as "100".
 */
fun CustomerDeliveryCompletionDraft.allocatedCompletionRequest(
    requestId: String,
    version: Long,
): CustomerDeliveryCompletionRequest = CustomerDeliveryCompletionRequest(
    clientRequestId = requestId,
    expectedVersion = version,
    deliveredBoxes = deliveredBoxes,
    returnedEmptyBoxes = returnedEmptyBoxes,
    paymentMethodKey = "",
    paymentAmount = paymentAmount.toPlainString(),
    expectedUnitPrice = expectedUnitPrice.toPlainString(),
    emptyBoxHandling = emptyBoxHandling,
    emptyBoxRemark = emptyBoxRemark,
    amountHandling = amountHandling,
    amountRemark = amountRemark,
    completionRemark = completionRemark,
    completionLocation = completionLocation,
    recovery = recovery,
)
