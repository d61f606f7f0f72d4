/*
 * Customer delivery-order calls: each runs on the IO dispatcher and passes the id through
 * requirePortableId before calling the api, and only the preview checks the reply.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderChange
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CustomerRepository.deliveryOrderPreview(
    customerId: String,
    categoryId: String,
    position: Int?,
): CustomerDeliveryOrderInfo =
    withContext(Dispatchers.IO) {
        // "ungrouped" passes as is; otherwise both prefixes are stripped in turn, so
        // "delivery-group-7" and "purchase-group-7" both become "7".
        val groupId = if (categoryId == "ungrouped") "ungrouped" else categoryId.removePrefix("delivery-group-").removePrefix("purchase-group-")
        api.customerDeliveryOrderPreview(customerId.requirePortableId(), groupId, position).also {
            // Throws IllegalArgumentException unless the reply matches the unconverted customerId,
            // total is positive and position lies in 1..total.
            require(it.customerId == customerId && it.total > 0 && it.position in 1..it.total)
        }
    }

suspend fun CustomerRepository.deliveryOrder(customerId: String): CustomerDeliveryOrderInfo =
    withContext(Dispatchers.IO) {
        api.customerDeliveryOrder(customerId.requirePortableId())
    }

suspend fun CustomerRepository.moveDeliveryOrder(
    customerId: String,
    change: CustomerDeliveryOrderChange,
): CustomerDeliveryOrderInfo =
    withContext(Dispatchers.IO) {
        api.moveCustomerDeliveryOrder(customerId.requirePortableId(), change)
    }
