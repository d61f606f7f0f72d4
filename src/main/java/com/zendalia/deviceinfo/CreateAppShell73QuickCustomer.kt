/*
 * Adapts MainActivity to a two-argument function, so that each customer business type and name it
 * receives reach locateQuickCustomerFromCustomerPage unchanged.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.CustomerBusinessType

internal class CreateAppShell73QuickCustomer(
    private val receiver: MainActivity,
) : Function2<CustomerBusinessType, String, Unit> {
    override fun invoke(customerBusinessType: CustomerBusinessType, customerName: String) {
        receiver.locateQuickCustomerFromCustomerPage(customerBusinessType, customerName)
    }
}
