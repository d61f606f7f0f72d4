/*
 * Takes one action picked for a pending-payment customer and acts on it straight away. The context
 * given at construction is kept for the handler's whole life and used for the clipboard call.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import com.zendalia.deviceinfo.InformationClipboard

/**
 * Handles pending-payment customer actions; only copying the payment
 * information is done here, every other action is ignored.
 */
class PendingPaymentActionHandler(
    private val context: Context,
    private val onMessage: (Int, MessageType) -> Unit,
) {
    /**
     * No branch returns a value or changes state here; the only effect of any action is the
     * clipboard call under COPY_INFO.
     */
    fun handle(action: PendingPaymentCustomerAction, customer: PendingPaymentCustomer) {
        when (action) {
            PendingPaymentCustomerAction.VIEW_ACCOUNT,
            PendingPaymentCustomerAction.VIEW_PAYMENT,
            PendingPaymentCustomerAction.RETURN_REFUND,
            PendingPaymentCustomerAction.RECORD_LEDGER,
            PendingPaymentCustomerAction.ADD_DEPOSIT,
            PendingPaymentCustomerAction.DEDUCT_DEPOSIT,
            PendingPaymentCustomerAction.ADD_BREAKAGE,
            PendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD,
            PendingPaymentCustomerAction.CONFIRM_PAYMENT -> Unit
            PendingPaymentCustomerAction.COPY_INFO -> copyPaymentInformation(customer)
        }
    }

    /**
     * Passes the whole customer record on; InformationClipboard.pending decides which text is
     * written.
     */
    private fun copyPaymentInformation(customer: PendingPaymentCustomer) {
        InformationClipboard.pending(context, customer)
    }

}
