/*
 * Turns a completion draft into the network completion request, adding the caller's request id and
 * version.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryCompletionRequest
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionDraft

/**
 * Draft fields map one to one, with remarks renamed to reasons; BigDecimal amounts go out via
 * toPlainString, so 1E+2 is sent as "100".
 */
fun CustomerDeliveryCompletionDraft.allocatedCompletionRequest(
    requestId: String,
    version: Long,
): CustomerDeliveryCompletionRequest = CustomerDeliveryCompletionRequest(
    requestId = requestId,
    version = version,
    deliveredBoxes = deliveredBoxes,
    returnedEmptyBoxes = returnedEmptyBoxes,
    weightTickets = "",
    paymentAmount = paymentAmount.toPlainString(),
    expectedUnitPrice = expectedUnitPrice.toPlainString(),
    emptyBoxHandling = emptyBoxHandling,
    emptyBoxReason = emptyBoxRemark,
    amountHandling = amountHandling,
    amountReason = amountRemark,
    completionRemark = completionRemark,
    completionLocation = completionLocation,
    recovery = recovery,
)
