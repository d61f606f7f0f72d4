/*
 * Fetches the delivery order for the customer's id and passes it, or any thrown error, to the
 * callback as a Result.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.deliveryOrder
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderInfo

internal suspend fun CustomerPageServerCoordinator.loadOrderDetail(
    data: CustomerEditData,
    completed: (Result<CustomerDeliveryOrderInfo>) -> Unit
) {
    val result = runCatching { repository.deliveryOrder(data.customerId) }
    completed(result)
}
