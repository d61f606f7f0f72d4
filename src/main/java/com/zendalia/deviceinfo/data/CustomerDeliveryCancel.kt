/*
 * Cancels a customer delivery task on the server after checking connectivity and arguments, and
 * returns the updated task data mapped against the repository's expected store id.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryTaskMutationRequest

import java.util.UUID

import kotlinx.coroutines.coroutineScope

internal suspend fun CustomerDeliveryRepository.cancel(taskKey: String,
    action: DeliveryCancellationAction?,
    expectedVersion: Long,
    expectedCustomerId: String): CustomerDeliveryTaskData = coroutineScope {
        if (!OnlineNetworkState.available.value) {
            throw DeliveryCancellationOfflineException()
        }
        // Throws IllegalArgumentException unless taskKey parses as a UUID and expectedVersion is
        // at least 1.
        require(runCatching<UUID> { UUID.fromString(taskKey) }.isSuccess && expectedVersion > 0L)
        executeIdempotent("cancel:$taskKey:${action?.name.orEmpty()}") { requestId ->
            api.cancelCustomerDeliveryTask(taskKey, CustomerDeliveryTaskMutationRequest(requestId, expectedVersion, cancellationAction = action?.name))
                   .toData(expectedStoreId)
        }
    }
