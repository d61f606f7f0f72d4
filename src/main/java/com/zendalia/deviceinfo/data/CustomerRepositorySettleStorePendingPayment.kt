/*
 * Settles one pending store payment on the server, then checks that the reply matches the request.
 * Any mismatch in store, id, reason, method, amount or fund version throws
 * IllegalArgumentException after the server call has already been made.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.StorePendingPaymentSettlementRequest

internal suspend fun CustomerRepository.settleStorePendingPayment(
    clientRequestId: String,
    payment: StorePurchaseEmptyBoxReleaseWorkItem,
    settlementFundMethod: String?,
) {
    requireStoreTaskKey(clientRequestId)
    // Prepayments are addressed by portable id, and every other reason by a store task key.
    val paymentId = when (payment.paymentReason) {
        StorePendingPaymentReason.PREPAYMENT -> requirePortableId(payment.id)
        else -> requireStoreTaskKey(payment.id)
    }
    val fundMethod = requireNotNull(payment.prepaymentMethod)
    val result = api.settleStorePendingPayment(
        request = StorePendingPaymentSettlementRequest(
            clientRequestId = clientRequestId,
            paymentId = paymentId,
            paymentReason = payment.paymentReason.name,
            expectedAmount = payment.prepaymentAmount.stripTrailingZeros().toPlainString(),
            expectedPaymentMethod = fundMethod,
            expectedPaymentVersion = when (payment.paymentReason) {
                // Receipts send the payment version. Other reasons send the task version only for
                // store transfers, and null otherwise.
                StorePendingPaymentReason.RECEIPT -> payment.paymentVersion
                else -> payment.taskVersion.takeIf { payment.storeTransfer }
            },
            settlementFundMethod = settlementFundMethod,
        ),
    )
    // The server's settlement must match exactly what was requested for this store.
    require(result.storeId == expectedStoreId)
    require(result.paymentId == paymentId && result.paymentReason == payment.paymentReason.name)
    require(result.paymentMethod == (settlementFundMethod ?: fundMethod))
    // compareTo ignores scale, so 10.50 returned for a request of 10.5 still matches.
    require(result.paymentAmount.toStrictDecimal("支付金额").compareTo(payment.prepaymentAmount) == 0)
    // The fund version must advance by exactly one, for example from 7 to 8.
    require(result.fundVersionAfter == result.fundVersionBefore + 1L)
}
