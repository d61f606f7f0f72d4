/*
 * Confirms the current account has an in-progress delivery or purchase task at the expected store
 * before locating, and returns that task's key; the repository extension fetches the task and
 * passes it to the pure check.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.StoreTaskPayload
import java.util.UUID

internal suspend fun CustomerRepository.requireLocationTask(
    customerType: String,
    expectedTaskKey: String? = null,
): String {
    // requireNotNull throws IllegalArgumentException when no account is active.
    val task = api.currentUserTask().task
    return requireCustomerLocationTask(
        task = task,
        accountId = requireNotNull(activeAccountId),
        storeId = expectedStoreId,
        customerType = customerType,
        expectedTaskKey = expectedTaskKey,
    )
}

internal fun requireCustomerLocationTask(
    task: StoreTaskPayload?,
    accountId: String,
    storeId: String,
    customerType: String,
    expectedTaskKey: String? = null,
): String {
    require(customerType in setOf("DELIVERY", "PURCHASE"))
    if (task == null || task.assignedUserId != accountId || task.storeId != storeId
        || task.taskType != customerType || task.status != "IN_PROGRESS"
    ) {
        throw ApiException(
            "CUSTOMER_LOCATION_TASK_REQUIRED",
            if (customerType == "DELIVERY") "请先开始送货任务后再定位" else "请先开始进货任务后再定位",
            409,
            null,
        )
    }
    // Accepts only canonical lowercase UUID text: fromString rejects malformed keys, and toString
    // re-renders them, so an uppercase key fails.
    require(UUID.fromString(task.taskKey).toString() == task.taskKey)
    // A non-null expected key lets the caller notice that the task changed since the user tapped.
    if (expectedTaskKey != null && task.taskKey != expectedTaskKey) {
        throw ApiException("CUSTOMER_LOCATION_TASK_CHANGED", "当前任务已变更，请重新点击定位", 409, null)
    }
    return task.taskKey
}
