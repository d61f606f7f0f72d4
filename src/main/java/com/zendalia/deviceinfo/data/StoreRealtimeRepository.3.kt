/*
 * Starts and updates realtime store tasks by sending commands over the socket client, and keeps a
 * local pending-start record so that a repeated start can reuse the same client request id.
 * startTask saves that record before it sends "task.start". It then decodes the reply, caches the
 * returned task and removes the record. updateTask builds an update command from the task's key
 * and version and passes it to executeTaskUpdate.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.PendingTaskStartCacheEntity
import com.zendalia.deviceinfo.data.local.StoreRealtimeDao
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.RealtimeTaskStartCommand
import com.zendalia.deviceinfo.data.network.RealtimeTaskUpdateCommand
import com.zendalia.deviceinfo.data.network.StoreChildProcessPayload
import com.zendalia.deviceinfo.data.network.StoreRealtimeSocketClient
import com.zendalia.deviceinfo.data.network.TaskLocationSamplePayload
import java.util.UUID
import kotlinx.serialization.json.Json

class StoreRealtimeRepository(
    private val dao: StoreRealtimeDao,
    private val socket: StoreRealtimeSocketClient,
    private val json: Json
) {
    suspend fun startTask(
        accountId: String,
        storeId: String,
        businessProcessKey: String,
        taskType: String,
        preparation: TaskPreparationInput,
        initialLocation: TaskLocationSamplePayload?
    ): StoreTaskData {
        // Only "PURCHASE" and "DELIVERY" pass; any other type throws IllegalArgumentException
        // before any storage or socket work.
        require(taskType == "PURCHASE" || taskType == "DELIVERY")
        // A pending start is reused only if it was made with the same inputs.
        val pending = dao.loadPendingTaskStart(accountId)
            ?.takeIf { it.storeId == storeId && it.businessProcessKey == businessProcessKey &&
                it.taskType == taskType && it.carriedGoodsBoxes == preparation.carriedGoodsBoxes &&
                it.carriedChangeAmount == preparation.carriedChangeAmount &&
                it.carriedEmptyBoxes == preparation.carriedEmptyBoxes &&
                it.carriedCashAmount == preparation.carriedCashAmount }
        // A repeated start with identical inputs resends the stored request id, while any changed
        // input gets a fresh UUID.
        val requestId = pending?.clientRequestId ?: UUID.randomUUID().toString()
        // The record is written before the command is sent, so the id is kept if the call fails
        // midway; a reused record keeps its original creation time.
        dao.upsertPendingTaskStart(PendingTaskStartCacheEntity(
            requestId,
            accountId,
            storeId,
            businessProcessKey,
            taskType,
            preparation.carriedGoodsBoxes,
            preparation.carriedChangeAmount,
            preparation.carriedEmptyBoxes,
            preparation.carriedCashAmount,
            pending?.createdAtEpochMillis ?: System.currentTimeMillis()
        ))
        // Each type sends only its own fields: delivery sends goods boxes and change, purchase
        // sends cash, and empty boxes are sent for both.
        val command = RealtimeTaskStartCommand(
            businessProcessKey = businessProcessKey,
            taskType = taskType,
            clientRequestId = requestId,
            carriedGoodsBoxes = if (taskType == "DELIVERY") preparation.carriedGoodsBoxes else null,
            carriedChangeAmount = if (taskType == "DELIVERY") preparation.carriedChangeAmount else null,
            carriedEmptyBoxes = preparation.carriedEmptyBoxes,
            carriedCashAmount = if (taskType == "PURCHASE") preparation.carriedCashAmount else null,
            initialLocation = initialLocation
        )
        val payload = try {
            json.decodeFromJsonElement(
                StoreChildProcessPayload.serializer(),
                socket.command("task.start", json.encodeToJsonElement(command))
            )
        } catch (e: ApiException) {
            if (e.code == "USER_TASK_ALREADY_RUNNING") {
                // The already-running task is returned in place of a new one; if recovery yields
                // null, the original exception is rethrown and the pending record stays.
                val current = recoverCurrentTask(accountId) ?: throw e
                dao.deletePendingTaskStart(requestId)
                return current
            } else {
                // For these two codes the record is kept, so the next matching start reuses the
                // id; every other error deletes it.
                if (e.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_UNKNOWN")) {
                    dao.deletePendingTaskStart(requestId)
                }
                throw e
            }
        }
        val task = payload.task ?: throw invalidRealtimeResponse("missing child task")
        val cache = task.toCache(accountId, storeId, businessProcessKey)
        dao.upsertTask(cache)
        // The task is cached before the pending record is deleted, so a failure in between leaves
        // the record in place for a retry.
        dao.deletePendingTaskStart(requestId)
        return cache.toData()
    }

    /**
     * The update carries the version from the caller's copy of the task, and cancellationReason
     * defaults to null.
     */
    suspend fun updateTask(
        accountId: String,
        storeId: String,
        task: StoreTaskData,
        status: String,
        progress: Int,
        cancellationReason: String? = null
    ) = executeTaskUpdate(accountId, storeId, task, RealtimeTaskUpdateCommand(
        task.taskKey, status, progress, task.version, cancellationReason
    ))

}
