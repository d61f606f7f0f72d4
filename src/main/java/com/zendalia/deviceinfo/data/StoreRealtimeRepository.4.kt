/*
 * Sends realtime task changes for a store to the API and mirrors the task the server returns into
 * the local DAO cache. Each write builds a request from the caller's task snapshot, using its
 * version as the base version, then upserts the returned task and hands it back as StoreTaskData.
 * On certain ApiException codes it re-fetches the task, caches it only if the task is still
 * assigned to the account, and rethrows. Empty-box release requests are kept in a shared
 * concurrent map so that a retry resends the same payload.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreRealtimeDao
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.PurchaseEmptyBoxReleaseRequest
import com.zendalia.deviceinfo.data.network.RealtimeTaskPreparationUpdateCommand
import com.zendalia.deviceinfo.data.network.RealtimeTaskUpdateCommand
import com.zendalia.deviceinfo.data.network.StoreTaskTemporaryBalanceRequest
import java.util.concurrent.ConcurrentHashMap

class StoreRealtimeRepository(
    private val api: EggApiClient,
    private val dao: StoreRealtimeDao,
) {
    /**
     * An entry lasts from the first attempt until success or an error other than the two in-flight
     * codes. A retry with the same key reuses the first payload, including its baseTaskVersion,
     * even if the task or input has changed since.
     */
    private val frozenReleaseRequests = ConcurrentHashMap<String, PurchaseEmptyBoxReleaseRequest>()
    /**
     * Status, progress and version are copied unchanged from the snapshot, so only the four
     * carried values differ from the cached task.
     */
    suspend fun updateTaskPreparation(
        accountId: String,
        storeId: String,
        task: StoreTaskData,
        preparation: TaskPreparationInput,
    ): StoreTaskData = executeTaskUpdate(
        accountId = accountId,
        storeId = storeId,
        task = task,
        command = RealtimeTaskUpdateCommand(
            taskKey = task.taskKey,
            status = task.status,
            progress = task.progress,
            version = task.version,
            preparation = RealtimeTaskPreparationUpdateCommand(
                carriedGoodsBoxes = preparation.carriedGoodsBoxes,
                carriedChangeAmount = preparation.carriedChangeAmount,
                carriedEmptyBoxes = preparation.carriedEmptyBoxes,
                carriedCashAmount = preparation.carriedCashAmount,
            ),
        ),
    )

    suspend fun createTaskTemporaryBalance(
        accountId: String,
        storeId: String,
        task: StoreTaskData,
        input: StoreTaskTemporaryBalanceInput,
    ): StoreTaskTemporaryBalanceResult {
        val taskUuid = requireRealtimeUUID(task.taskKey)
        val request = StoreTaskTemporaryBalanceRequest(
            clientRequestId = input.clientRequestId,
            baseTaskVersion = task.version,
            type = input.type,
            purpose = input.purpose,
            amount = input.amount,
            remark = input.remark,
        )
        val response = try {
            api.createStoreTaskTemporaryBalance(taskUuid, request)
        } catch (exception: ApiException) {
            // Only these codes trigger a refresh. Any other error is rethrown without touching the
            // cache.
            if (
                exception.code in setOf(
                    "TASK_VERSION_CONFLICT",
                    "TASK_CARRIED_CASH_INSUFFICIENT",
                    "TASK_CARRIED_CASH_OVERFLOW",
                )
            ) {
                // Cache the server's current task only while it is still assigned to this account.
                val latest = api.storeTask(taskUuid)
                if (latest.assignedUserId == accountId) {
                    dao.upsertTask(latest.toCache(accountId, storeId, task.businessProcessKey))
                }
            }
            // Rethrown after the refresh so the caller still sees the failure. If storeTask or the
            // upsert throws, that exception propagates instead of this one.
            throw exception
        }
        // The cache row keeps the caller's businessProcessKey rather than taking one from the
        // response.
        val cached = response.task.toCache(accountId, storeId, task.businessProcessKey)
        dao.upsertTask(cached)
        return StoreTaskTemporaryBalanceResult(
            record = response.record.toTemporaryBalanceData(),
            task = cached.toData(),
        )
    }

    suspend fun createPurchaseEmptyBoxRelease(
        accountId: String,
        storeId: String,
        task: StoreTaskData,
        input: PurchaseEmptyBoxReleaseInput,
    ): StoreTaskData {
        // For example, account "a1", store "s1", task key "k" and client request id "r" give the
        // key "a1:s1:k:r".
        val requestKey = "$accountId:$storeId:${task.taskKey}:${input.clientRequestId}"
        val taskUuid = requireRealtimeUUID(task.taskKey)
        // The lambda runs only when the key is absent. A repeated call with the same key gets the
        // stored request and ignores its own input values.
        val request = frozenReleaseRequests.computeIfAbsent(requestKey) {
            PurchaseEmptyBoxReleaseRequest(
                clientRequestId = input.clientRequestId,
                baseTaskVersion = task.version,
                customerId = input.customerId,
                emptyBoxes = input.emptyBoxes,
                prepaymentAmount = input.prepaymentAmount,
                prepaymentMethod = input.prepaymentMethod,
                prepaymentPayer = input.prepaymentPayer,
                prepaymentOptionId = input.prepaymentOptionId,
                expectedPaymentProfileVersion = input.expectedPaymentProfileVersion,
                storeTransfer = input.storeTransfer,
                storePaymentDefault = input.storePaymentDefault,
                releaseLocation = input.releaseLocation,
            )
        }
        val response = try {
            api.createPurchaseEmptyBoxRelease(taskUuid, request)
        } catch (exception: ApiException) {
            // These two codes mean the outcome is not yet known, so the frozen payload is kept for
            // an identical retry. Any other error drops it, and the next call builds the request
            // from fresh input.
            if (exception.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_RESULT_UNKNOWN")) {
                frozenReleaseRequests.remove(requestKey)
            }
            if (
                exception.code in setOf(
                    "TASK_VERSION_CONFLICT",
                    "PURCHASE_CARRIED_EMPTY_BOXES_INSUFFICIENT",
                    "PURCHASE_CARRIED_CASH_INSUFFICIENT",
                )
            ) {
                // Cache the server's current task only while it is still assigned to this account.
                val latest = api.storeTask(taskUuid)
                if (latest.assignedUserId == accountId) {
                    dao.upsertTask(latest.toCache(accountId, storeId, task.businessProcessKey))
                }
            }
            throw exception
        }
        val cached = response.task.toCache(accountId, storeId, task.businessProcessKey)
        dao.upsertTask(cached)
        // The entry is removed only after the upsert. If the upsert throws, the entry stays and
        // the next retry sends the same request again.
        frozenReleaseRequests.remove(requestKey)
        return cached.toData()
    }
}
