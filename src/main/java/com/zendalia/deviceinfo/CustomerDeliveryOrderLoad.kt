/*
 * Loads a customer's delivery order from the coordinator's repository and hands the outcome to the
 * callback as a Result.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.deliveryOrder
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderInfo
import java.util.concurrent.CancellationException

internal suspend fun performCustomerDeliveryOrderLoad(
    coordinator: CustomerDeliveryWorklistCoordinator,
    customer: StoreCustomerDetail,
    completed: (Result<CustomerDeliveryOrderInfo>) -> Unit
) {
    try {
        completed(Result.success(coordinator.customerRepository.deliveryOrder(customer.summary.id)))
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of reporting a failed load.
        throw cause
    } catch (cause: Exception) {
        completed(Result.failure(cause))
    }
}
