/*
 * Decides which actions a pending-payment customer row may offer, based on its payment state and
 * method.
 */
package com.zendalia.deviceinfo.ui

private const val PURCHASE_PREPAYMENT_METHOD_CASH = "CASH"

internal val PURCHASE_PREPAYMENT_METHOD_CODES = setOf("CASH", "WECHAT", "ALIPAY", "OTHER")

fun PurchasePendingPaymentCustomer.availableActions(): List<PurchasePendingPaymentCustomerAction> = buildList {
    // Cancel appears only for non-receipt payments whose payment information has not yet been
    // viewed.
    if (!isReceiptPayment && !paymentInformationViewed) {
        add(PurchasePendingPaymentCustomerAction.CANCEL_PAYMENT)
    }
    // Cash payments can be confirmed here unless the store pays the prepayment itself.
    if (paymentMethodCode == PURCHASE_PREPAYMENT_METHOD_CASH && prepaymentPayer != "STORE") {
        add(PurchasePendingPaymentCustomerAction.CONFIRM_PAYMENT)
    }
}
