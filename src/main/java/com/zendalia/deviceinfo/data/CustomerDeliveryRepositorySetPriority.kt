/*
 * Sets a delivery task's priority and checks the server's reply.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryPriorityRequest

internal suspend fun CustomerDeliveryRepository.setPriority(
    taskKey: String,
    requestId: String,
    priority: String,
    version: Long
): CustomerDeliveryTaskData {
    // Only NORMAL or URGENT is allowed; anything else throws before the request is sent.
    require(priority in setOf("NORMAL", "URGENT"))
    val updated = api.setCustomerDeliveryPriority(
        taskKey,
        CustomerDeliveryPriorityRequest(requestId, version, priority)
    ).toData(expectedStoreId)
    // The reply must match the task and priority, stay PENDING, and raise the version.
    require(
        updated.taskKey == taskKey &&
            updated.priority == priority &&
            updated.status == "PENDING" &&
            updated.version > version
    )
    return updated
}
