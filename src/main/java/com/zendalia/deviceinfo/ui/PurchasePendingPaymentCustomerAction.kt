/*
 * Lists the actions offered for a pending-payment customer.
 */
package com.zendalia.deviceinfo.ui

enum class PurchasePendingPaymentCustomerAction {
    CHANGE_PAYMENT_METHOD,
    CANCEL_PAYMENT,
    VIEW_PAYMENT,
    CONFIRM_PAYMENT,
    MODIFY_RETURNED,
    MODIFY_PAYMENT,
    ADD_DEPOSIT,
    DEDUCT_DEPOSIT
}
