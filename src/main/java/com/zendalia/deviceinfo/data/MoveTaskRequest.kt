/*
 * Sends one move of a delivery task in a given direction. It carries the caller's key and the
 * expected task version, and maps the reply with expectedStoreId.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryTaskMutationRequest

internal suspend fun CustomerDeliveryRepository.moveTaskRequest(
    taskKey: String,
    expectedVersion: Long,
    direction: String,
    key: String,
): CustomerDeliveryTaskData = api.moveCustomerDeliveryTask(
    taskKey,
    CustomerDeliveryTaskMutationRequest(
        clientRequestId = key,
        expectedVersion = expectedVersion,
        direction = direction,
    ),
).toData(expectedStoreId)
