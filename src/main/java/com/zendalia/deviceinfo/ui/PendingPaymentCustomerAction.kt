/*
 * Names the actions offered for a pending-payment customer, from changing method to confirming
 * payment.
 */
package com.zendalia.deviceinfo.ui

enum class PendingPaymentCustomerAction {
    CHANGE_PAYMENT_METHOD,
    RETURN_REFUND,
    ADD_BREAKAGE,
    ADD_DEPOSIT,
    DEDUCT_DEPOSIT,
    COPY_INFO,
    RECORD_LEDGER,
    VIEW_ACCOUNT,
    VIEW_PAYMENT,
    CONFIRM_PAYMENT
}
