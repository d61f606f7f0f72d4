/*
 * Asks for a warning confirmation before switching a pending customer's receipt to cash. The
 * message shows the prepayment amount with trailing zeros removed, so 50.00 reads as 50.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

internal fun PurchasePageView.confirmReceiptCashMethod(customer: PurchasePendingPaymentCustomer) {
    // Does nothing unless the payment interlock is active.
    if (!paymentInterlock.requireActive()) return
    // Confirm submits the CASH change, and cancel ends the method sheet's submission as not
    // accepted.
    actionDialog.showMessage(
        ActionMessageDialogConfig(
            type = MessageType.WARNING,
            message = context.getString(
                R.string.receipt_cash_change_confirm,
                customer.prepaymentAmount.stripTrailingZeros().toPlainString(),
            ),
            buttonSet = DialogButtonSet.CANCEL_CONFIRM,
            onConfirm = {
                changeReceiptPaymentMethod(
                    customer = customer,
                    newMethod = "CASH",
                )
            },
            onCancel = { paymentMethodSelectionSheet.finishSubmission(success = false) },
        ),
    )
}
