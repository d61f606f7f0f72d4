/*
 * Sends empty-box release count changes and prepayment method changes for a store task to the
 * remote API, then writes the returned task into the local cache. Server replies are checked
 * against the request before anything is cached. On known conflict errors the latest task is
 * fetched, so the cache matches the server before the error propagates.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreRealtimeDao
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.PurchaseEmptyBoxReleaseBoxesChangeRequest

class StoreRealtimeRepository(
    private val api: EggApiClient,
    private val dao: StoreRealtimeDao
) {

    suspend fun changePurchaseEmptyBoxReleaseEmptyBoxes(
        accountId: String,
        storeId: String,
        task: StoreTaskData,
        input: PurchaseEmptyBoxReleaseBoxesChangeInput
    ): StoreTaskData {
        require(input.releaseId.isNotBlank()) { "放空箱记录编号不能为空" }
        // The accepted range is 1 to 9,999,999; a count of 0 or 10,000,000 fails here, before any
        // network call.
        require(input.emptyBoxes in 1 until 10_000_000) { "已放空箱数量不正确" }
        val payload = try {
            api.changePurchaseEmptyBoxReleaseEmptyBoxes(
                task.taskKey.requireRealtimeUUID(),
                input.releaseId,
                PurchaseEmptyBoxReleaseBoxesChangeRequest(
                    input.clientRequestId.requireRealtimeUUID(),
                    task.version,
                    input.emptyBoxes
                )
            )
        } catch (error: ApiException) {
            // Any other error code is rethrown without touching the cache.
            if (error.code !in setOf(
                    "TASK_VERSION_CONFLICT",
                    "TASK_STATE_CONFLICT",
                    "PURCHASE_CARRIED_EMPTY_BOXES_INSUFFICIENT"
                )
            ) throw error
            // On a conflict, refresh the cached task if it is still assigned to this account, then rethrow.
            val latest = api.storeTask(task.taskKey.requireRealtimeUUID())
            if (latest.assignedUserId == accountId) {
                dao.upsertTask(latest.toCache(accountId, storeId, task.businessProcessKey))
            }
            // The original error is still thrown after the refresh, so the caller always sees the
            // conflict.
            throw error
        }
        // A mismatched record id or count stops the method before the cache is written.
        require(payload.record.id == input.releaseId) { "服务端返回了错误的放空箱记录" }
        require(payload.record.emptyBoxes == input.emptyBoxes) { "服务端未确认新的放空箱数量" }
        val cached = payload.task.toCache(accountId, storeId, task.businessProcessKey)
        dao.upsertTask(cached)
        // The result is built from the cached form, so what the caller gets matches what was
        // stored.
        return cached.toData()
    }

    suspend fun changePurchasePrepaymentMethod(
        accountId: String,
        storeId: String,
        input: PurchasePrepaymentMethodChangeInput
    ): StoreTaskData = changeOnlinePurchasePrepaymentMethod(api, accountId, storeId, input) {
        // The cache write is passed in as the step that stores the changed task.
        dao.upsertTask(it)
    }
}
