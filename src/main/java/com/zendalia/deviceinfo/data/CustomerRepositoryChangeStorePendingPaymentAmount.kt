/*
 * Changes the amount of a pending receipt payment and sends the payment version the item was read
 * at. It then checks the server's answer: the same receipt, a newer version, a matching amount, a
 * non-negative amount due and a status of PENDING or NONE.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PurchaseReceiptPaymentAmountChangeRequest

import java.math.BigDecimal

internal suspend fun CustomerRepository.runChangeStorePendingPaymentAmount(
    payment: StorePurchaseEmptyBoxReleaseWorkItem,
    paymentAmount: BigDecimal,
    clientRequestId: String,
    amountRemark: String,
    amountHandling: String?,
) {
    require(payment.paymentReason == StorePendingPaymentReason.RECEIPT)
    requireNotNull(payment.suggestedPaymentAmount)
    val receiptKey = requireStoreTaskKey(payment.id)
    val request = PurchaseReceiptPaymentAmountChangeRequest(
        clientRequestId = requireStoreTaskKey(clientRequestId),
        expectedVersion = payment.paymentVersion,
        paymentAmount = paymentAmount.stripTrailingZeros().toPlainString(),
        amountHandling = amountHandling,
        amountRemark = amountRemark.trim().take(300),
        confirmedUnpaid = payment.paymentInformationViewed && paymentAmount.signum() == 0,
    )
    val result = api.changePurchaseReceiptPaymentAmount(receiptKey, request)
    require(result.receiptKey == payment.id)
    require(result.paymentVersion > payment.paymentVersion)
    // compareTo ignores scale, so 12.5 and 12.50 count as equal.
    require(result.paymentAmount.toStrictDecimal("支付金额").compareTo(paymentAmount) == 0)
    require(result.suggestedPaymentAmount.toStrictDecimal("应付金额") >= BigDecimal.ZERO)
    require(result.amountDifference.toStrictDecimal("金额差额").scale().coerceAtLeast(0) <= 2)
    require(
        result.paymentStatus == "PENDING" ||
            result.paymentStatus == "NONE",
    )
}
