/*
 * Keeps a local task cache in step with the server for a store's realtime tasks. Reads come from
 * the HTTP client and are written through the DAO before being returned as data. Updates go over
 * the socket as a "task.update" command, are checked against the sent task and command, and are
 * cached only when the task is assigned to the current account.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreRealtimeDao
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.RealtimeTaskUpdateCommand
import com.zendalia.deviceinfo.data.network.StoreRealtimeSocketClient
import com.zendalia.deviceinfo.data.network.StoreTaskPayload
import com.zendalia.deviceinfo.tracking.TaskTracking
import kotlinx.serialization.json.Json

class StoreRealtimeRepository(
    private val api: EggApiClient,
    private val dao: StoreRealtimeDao,
    private val socket: StoreRealtimeSocketClient,
    private val json: Json,
) {

    suspend fun recoverCurrentTask(accountId: String): StoreTaskData? {
        val payload = api.currentUserTask().task ?: return null
        // The store id comes from the payload, not from the caller.
        val cache = payload.toCache(accountId, payload.storeId, payload.businessProcessKey)
        dao.upsertTask(cache)
        return cache.toData()
    }

    suspend fun taskStartContext(
        accountId: String,
        storeId: String,
        taskType: String,
    ): TaskStartContextData {
        val context = api.taskStartContext(taskType).validateTaskStartContext(
            accountId,
            storeId,
            taskType,
        )
        // Validation runs first, so a rejected context caches nothing.
        context.task?.let { dao.upsertTask(it) }
        return context.toData()
    }

    fun taskDetailPages(
        storeId: String,
        accountId: String,
        history: Boolean = false,
    ) = TaskDetailPageRepository(
        api,
        storeId,
        accountId,
        history,
    )

    private suspend fun executeTaskUpdate(
        accountId: String,
        storeId: String,
        task: StoreTaskData,
        command: RealtimeTaskUpdateCommand,
    ): StoreTaskData {
        // A start time is taken only when tracking is configured, so it can later be passed to
        // finishTask.
        val started = if (api.taskTracking != null) TaskTracking.now() else null
        val payload = try {
            val responseData = json.encodeToJsonElement(RealtimeTaskUpdateCommand.serializer(), command)
            json.decodeFromJsonElement(
                StoreTaskPayload.serializer(),
                socket.command("task.update", responseData),
            )
        } catch (failure: ApiException) {
            // Other API errors propagate without touching the cache.
            if (failure.code != "TASK_VERSION_CONFLICT") {
                throw failure
            }
            // Refresh the cached task with the server's current version before rethrowing the conflict.
            val refreshed = api.storeTask(task.taskKey.requireRealtimeUUID())
            // The refreshed task is cached only if it is still assigned to this account.
            if (refreshed.assignedUserId == accountId) {
                dao.upsertTask(refreshed.toCache(accountId, storeId, task.businessProcessKey))
            }
            throw failure
        }
        // A mismatch throws IllegalArgumentException. The version must strictly exceed
        // expectedVersion: with expectedVersion 4, a response version of 5 passes and 4 fails.
        require(
            payload.taskKey == task.taskKey &&
                payload.storeId == storeId &&
                payload.assignedUserId == task.assignedUserId &&
                payload.taskType == task.taskType &&
                payload.status == command.status &&
                payload.version > command.expectedVersion,
        ) { "任务更新响应不匹配" }
        // The result is built for the returned assignee even when it is not cached, so the caller
        // always gets data.
        val cache = payload.toCache(
            assignedUserId = payload.assignedUserId,
            storeId = storeId,
            businessProcessKey = task.businessProcessKey,
        )
        if (payload.assignedUserId == accountId) {
            dao.upsertTask(cache)
        }
        // Tracking finishes only when this account moves the task to review, completion or
        // cancellation.
        if (payload.assignedUserId == accountId && command.status in setOf("PENDING_REVIEW", "COMPLETED", "CANCELLED") &&
            started != null
        ) {
            api.taskTracking?.finishTask(task.taskKey, started)
        }
        return cache.toData()
    }
}
