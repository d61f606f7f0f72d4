/*
 * Turns a customer action from the pending-payment list into a feedback message. Only viewing and
 * confirming payment report anything, each through onMessage as a TIP with a string resource.
 * Every other action does nothing here, so any real work is left to the caller.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import com.zendalia.deviceinfo.R

internal class PurchasePendingPaymentActionHandler(
    private val context: Context,
    private val onMessage: (Int, MessageType) -> Unit
) {
    fun handle(
        action: PurchasePendingPaymentCustomerAction,
        customer: PurchasePendingPaymentCustomer
    ) {
        // Every action constant has its own branch, and only two of them produce a message.
        when (action) {
            // 这些操作在此不做处理。
            PurchasePendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD,
            PurchasePendingPaymentCustomerAction.CANCEL_PAYMENT,
            PurchasePendingPaymentCustomerAction.MODIFY_PAYMENT ->
                Unit

            PurchasePendingPaymentCustomerAction.VIEW_PAYMENT ->
                onMessage(R.string.purchase_pending_payment_view_payment_pending, MessageType.TIP)

            PurchasePendingPaymentCustomerAction.MODIFY_RETURNED ->
                Unit

            PurchasePendingPaymentCustomerAction.CONFIRM_PAYMENT ->
                onMessage(R.string.purchase_pending_payment_confirm_pending, MessageType.TIP)
            PurchasePendingPaymentCustomerAction.ADD_DEPOSIT,
            PurchasePendingPaymentCustomerAction.DEDUCT_DEPOSIT -> Unit
        }
    }
}
