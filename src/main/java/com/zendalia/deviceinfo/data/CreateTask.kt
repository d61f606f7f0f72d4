/*
 * Validates the input for a new delivery task, then runs createTaskRequest. The request key is
 * either the caller's clientRequestId or one that executeIdempotent supplies for a key derived
 * from the customer.
 */
package com.zendalia.deviceinfo.data

internal suspend fun CustomerDeliveryRepository.createTask(
    customerId: String,
    assignedUserId: String,
    assignedEmployeeId: Long?,
    assignedEmployeeName: String,
    estimatedBoxes: Int,
    scheduledDayOffset: Int,
    priority: String,
    remark: String,
    clientRequestId: String?,
): CustomerDeliveryTaskData {
    // Only offsets 0, 1 and 2 pass; for example, 3 throws before any network call.
    require(scheduledDayOffset in 0..2) { "送货日期偏移量无效" }
if ( assignedEmployeeName.isBlank()){
    throw  IllegalArgumentException("送货人员名称不能为空")
}
    // Both paths share this one lambda, so the request is built the same way whichever key is
    // used.
    val operation: suspend (String) -> CustomerDeliveryTaskData = { key ->
        createTaskRequest(customerId, assignedUserId, assignedEmployeeId, estimatedBoxes, scheduledDayOffset, priority, remark, key)
    }
    // A caller-supplied request id is sent as is; otherwise an idempotent one is derived from the customer.
    return clientRequestId?.let { operation(it) } ?: executeIdempotent("create:$customerId", operation)
}
