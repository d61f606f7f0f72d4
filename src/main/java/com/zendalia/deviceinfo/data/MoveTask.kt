/*
 * Checks a move direction, then runs moveTaskRequest through executeIdempotent.
 */
package com.zendalia.deviceinfo.data

internal suspend fun CustomerDeliveryRepository.moveTask(
    taskKey: String,
    expectedVersion: Long,
    direction: String,
): CustomerDeliveryTaskData {
    require(direction == "UP" || direction == "DOWN")
    // The key includes the direction, so moving UP and moving DOWN on one task get distinct keys.
    return executeIdempotent("move:$taskKey:$direction") { key ->
        moveTaskRequest(taskKey, expectedVersion, direction, key)
    }
}
