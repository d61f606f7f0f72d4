/*
 * Callable that shows the plan view on its ManagedDeliveryProfileLayout when invoked.
 */
package com.zendalia.deviceinfo.ui

internal class MasterCustomerProfileLayoutSectionedEstimateAction(
    private val receiver: ManagedDeliveryProfileLayout
) : () -> Unit {
    override fun invoke() {
        receiver.showPlan()
    }
}
