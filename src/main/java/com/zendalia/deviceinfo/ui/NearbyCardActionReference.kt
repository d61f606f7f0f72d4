/*
 * Casts the stored receiver to DeliveryListSection on each call and forwards the action and the
 * customer to handlePendingDeliveryAction.
 */
package com.zendalia.deviceinfo.ui

internal class NearbyCardActionReference(
    private val receiver: Any
) : Function2<PendingDeliveryCustomerAction, PendingDeliveryCustomer, Unit> {
    override fun invoke(
        action: PendingDeliveryCustomerAction,
        customer: PendingDeliveryCustomer
    ) {
        (receiver as DeliveryListSection).handlePendingDeliveryAction(action, customer)
    }
}
