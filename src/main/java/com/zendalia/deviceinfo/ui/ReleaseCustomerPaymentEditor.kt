/*
 * Turns a page method into a string callback by passing the customer id straight on.
 */
package com.zendalia.deviceinfo.ui

/** Forwards a string argument to editReleaseCustomerPayments on the page. */
internal class ReleaseCustomerPaymentEditor(
    private val receiver: PurchasePageView
) : (String) -> Unit {
    override fun invoke(customerId: String) {
        receiver.editReleaseCustomerPayments(customerId)
    }
}
