/*
 * Adapts a two-argument function to DeliveryListSection.handlePendingDeliveryAction. The receiver
 * is cast on every invoke, so a receiver of another type throws ClassCastException.
 */
package com.zendalia.deviceinfo.ui

internal class PendingDeliveryActionReference(
    private val receiver: Any
) : Function2<PendingDeliveryCustomerAction, PendingDeliveryCustomer, Unit> {
    override fun invoke(
        action: PendingDeliveryCustomerAction,
        customer: PendingDeliveryCustomer
    ) {
        (receiver as DeliveryListSection).handlePendingDeliveryAction(
            action,
            customer
        )
    }
}
