/*
 * Builds and sends the request that creates a customer delivery task. The caller's key becomes
 * clientRequestId, and the server reply is mapped to task data with expectedStoreId.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryTaskCreateRequest

/**
 * assignedEmployeeId is sent as its decimal string when present, and as null otherwise.
 */
internal suspend fun CustomerDeliveryRepository.createTaskRequest(
    customerId: String,
    assignedUserId: String,
    assignedEmployeeId: Long?,
    estimatedBoxes: Int,
    scheduledDayOffset: Int,
    priority: String,
    remark: String,
    key: String,
): CustomerDeliveryTaskData = api.createCustomerDeliveryTask(
    CustomerDeliveryTaskCreateRequest(
        clientRequestId = key,
        customerId = customerId,
        assignedUserId = assignedUserId,
        assignedEmployeeId = assignedEmployeeId?.toString(),
        estimatedBoxes = estimatedBoxes,
        scheduledDayOffset = scheduledDayOffset,
        priority = priority,
        remark = remark,
    )
).toData(expectedStoreId)
