/*
 * Fetches the delivery order for the customer's id and passes it, or any thrown error other than
 * cancellation, to the callback as a Result.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.deliveryOrder
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderInfo
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun CustomerPageServerCoordinator.loadOrderDetail(
    data: CustomerEditData,
    completed: (Result<CustomerDeliveryOrderInfo>) -> Unit
) {
    val result = runCatching { repository.deliveryOrder(data.customerId) }
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    completed(result)
}
