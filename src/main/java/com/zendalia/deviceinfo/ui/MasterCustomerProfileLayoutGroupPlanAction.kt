/*
 * Callable that shows the group view on its ManagedDeliveryProfileLayout when invoked.
 */
package com.zendalia.deviceinfo.ui

internal class MasterCustomerProfileLayoutGroupPlanAction(
    private val receiver: ManagedDeliveryProfileLayout
) : () -> Unit {
    override fun invoke() {
        receiver.showGroup()
    }
}
