/*
 * Callable that shows the group view on its ManagedDeliveryProfileLayout when invoked.
 */
package com.zendalia.deviceinfo.ui

internal class MasterCustomerProfileLayoutSectionedGroupAction(
    private val receiver: ManagedDeliveryProfileLayout
) : () -> Unit {
    override fun invoke() {
        receiver.showGroup()
    }
}
