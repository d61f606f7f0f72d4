/*
 * Adapts MainPageRestorationPreferences to a String callback, and each call passes the group to
 * saveDeliveryCustomerGroup.
 */
package com.zendalia.deviceinfo

internal class CreateAppShell75DeliveryGroup(
    private val receiver: MainPageRestorationPreferences,
) : Function1<String, Unit> {
    override fun invoke(group: String) {
        receiver.saveDeliveryCustomerGroup(group)
    }
}
