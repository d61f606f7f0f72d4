/*
 * Changes the prepayment method of one purchase record online, guarded by a fresh read of its task
 * and the task version sent with the request. The task is fetched and cached before its state is
 * checked, then the change is posted with the fetched version. On known conflict codes the cache
 * is refreshed before the original error is rethrown. A successful reply is checked against the
 * request before its task is cached and returned.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreTaskCacheEntity
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.PurchaseEmptyBoxReleaseResultPayload
import com.zendalia.deviceinfo.data.network.PurchasePrepaymentMethodChangeRequest
import com.zendalia.deviceinfo.data.network.StoreTaskPayload

import java.util.concurrent.CancellationException

internal suspend fun changeOnlinePurchasePrepaymentMethod(
    api: EggApiClient,
    accountId: String,
    storeId: String,
    input: PurchasePrepaymentMethodChangeInput,
    saveConfirmedTask: suspend (StoreTaskCacheEntity) -> Unit,
): StoreTaskData {
    requireRealtimeUUID(input.taskKey)
    require(input.releaseId.toLongOrNull()?.let { it > 0 } == true) { "预付记录编号无效" }
    // The method must be one of exactly these four codes, compared case-sensitively.
    require(input.prepaymentMethod in setOf("CASH", "WECHAT", "ALIPAY", "OTHER")) { "支付方式不正确" }

    val task = api.storeTask(input.taskKey)
    // Caching happens before the status check, so a task that is no longer in progress still
    // updates the local copy before the conflict is thrown.
    saveConfirmedTask(task.confirmPrepaymentTask(accountId, storeId, input.taskKey))
    if (task.status != "IN_PROGRESS") {
        throw ApiException(
            code = "TASK_STATE_CONFLICT",
            message = "进货任务已变化，请刷新后重试",
            statusCode = 409,
            requestId = null,
        )
    }

    val result: PurchaseEmptyBoxReleaseResultPayload = try {
        api.changePurchasePrepaymentMethod(
            taskKey = input.taskKey,
            recordId = input.releaseId,
            request = PurchasePrepaymentMethodChangeRequest(task.version, input.prepaymentMethod),
        )
    } catch (error: ApiException) {
        // Any other error code propagates without a refresh.
        if (error.code !in setOf(
                "TASK_VERSION_CONFLICT",
                "TASK_STATE_CONFLICT",
                "PURCHASE_CARRIED_CASH_INSUFFICIENT",
                "TASK_CARRIED_CASH_OVERFLOW",
            )
        ) throw error
        // On a conflict, refresh the cached task before rethrowing the original error.
        try {
            api.storeTask(input.taskKey).confirmPrepaymentTask(accountId, storeId, input.taskKey)
                .also { saveConfirmedTask(it) }
        } catch (refreshError: Exception) {
            // Cancellation must escape rather than be hidden as a suppressed error.
            if (refreshError is CancellationException) throw refreshError
            // The refresh failure is attached so the original conflict stays the thrown error.
            error.addSuppressed(refreshError)
        }
        throw error
    }
    require(result.record.id == input.releaseId && result.record.taskKey == input.taskKey) { "服务端返回了其他预付记录" }
    require(result.record.prepaymentMethod == input.prepaymentMethod) { "服务端未确认新的支付方式" }
    // The version may not go backward: with a fetched version of 7, a reply at 6 is rejected and
    // one at 7 or 8 passes.
    require(
        result.task.businessProcessKey == task.businessProcessKey &&
            result.task.version >= task.version,
    ) { "服务端返回的进货任务已变化" }
    val entity = result.task.confirmPrepaymentTask(accountId, storeId, input.taskKey)
        .also { saveConfirmedTask(it) }
    return entity.toData()
}

private fun StoreTaskPayload.confirmPrepaymentTask(
    accountId: String,
    storeId: String,
    taskKey: String,
): StoreTaskCacheEntity {
    // Rejects a payload for another task or a non-purchase task before anything reaches the cache.
    require(this.taskKey == taskKey && taskType == "PURCHASE") { "进货任务不匹配" }
    return toCache(accountId, storeId, businessProcessKey)
}
