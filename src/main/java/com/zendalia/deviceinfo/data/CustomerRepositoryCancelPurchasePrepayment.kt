/*
 * Cancels a store prepayment for a payment item, and only when that item is a prepayment still in
 * processing.
 */
package com.zendalia.deviceinfo.data

internal suspend fun CustomerRepository.runCancelPurchasePrepayment(
    payment: StorePurchaseEmptyBoxReleaseWorkItem,
    clientRequestId: String,
) {
    // Both checks throw before any request, so no other kind of payment reaches the cancellation
    // call.
    require(payment.paymentReason == StorePendingPaymentReason.PREPAYMENT)
    require(payment.prepaymentStatus == "PROCESSING")
    cancelPurchasePrepayment(
        releaseId = payment.id,
        taskKey = payment.taskKey,
        taskVersion = payment.taskVersion,
        clientRequestId = clientRequestId,
        confirmedUnpaid = payment.paymentInformationViewed,
        taskOnly = false,
    )
}
