/*
 * Moves store tasks through status changes with updateTask, keeps the local DAO cache in line with
 * the server, and exposes cached notifications as flows or one-shot lists. Finishing a task always
 * goes from PENDING to IN_PROGRESS at progress 1, then to PENDING_REVIEW at 100, so callers may
 * pass a task at either stage. Notification history is fetched one page at a time from the core
 * client and written into the same cache that the observers read.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreRealtimeDao
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.EggApiCoreClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class StoreRealtimeRepository(
    private val api: EggApiClient,
    private val dao: StoreRealtimeDao,
) {
    suspend fun endOnlineTask(accountId: String, storeId: String, task: StoreTaskData): StoreTaskData {
        // Only DELIVERY and PURCHASE tasks that belong to the given store are accepted; anything
        // else throws IllegalArgumentException before any network call.
        require(task.taskType in setOf("DELIVERY", "PURCHASE") && task.storeId == storeId)
        var latest = task
        try {
            if (latest.status == "PENDING") {
                latest = updateTask(accountId, storeId, latest, "IN_PROGRESS", 1)
            }
            return updateTask(accountId, storeId, latest, "PENDING_REVIEW", 100)
        } catch (error: Exception) {
            // Cancellation is rethrown so that the recovery path never swallows coroutine
            // cancellation.
            if (error is CancellationException) throw error
            // The update may have reached the server anyway; reload the task and accept it if it moved on.
            try {
                val remote = api.storeTask(task.taskKey.requireRealtimeUUID())
                val cached = remote.toCache(accountId, storeId, task.businessProcessKey)
                dao.upsertTask(cached)
                // Success counts only when the server already shows PENDING_REVIEW or COMPLETED.
                // Otherwise the cache keeps the reloaded state and the original error is thrown
                // below.
                if (remote.status in setOf("PENDING_REVIEW", "COMPLETED")) return cached.toData()
            } catch (reconcileError: Exception) {
                // A failed reload is dropped, so the caller sees the first failure rather than the
                // reconcile error.
                if (reconcileError is CancellationException) throw reconcileError
            }
            throw error
        }
    }

    suspend fun submitOpenTaskForReview(
        accountId: String,
        storeId: String,
        businessProcessKey: String,
        taskType: String,
    ): StoreTaskData? {
        // Returns null when no open task of this type is cached.
        val cached = dao.loadOpenTask(
            accountId = accountId,
            storeId = storeId,
            businessProcessKey = businessProcessKey,
            taskType = taskType,
        ) ?: return null
        var current = cached.toData()
        if (current.status == "PENDING") {
            current = updateTask(accountId, storeId, current, "IN_PROGRESS", 1)
        }
        // After the optional first step, an IN_PROGRESS task moves to review and an already
        // PENDING_REVIEW task is returned unchanged. Any other status, such as CANCELLED, yields
        // null.
        return if (current.status == "IN_PROGRESS") {
            updateTask(accountId, storeId, current, "PENDING_REVIEW", 100)
        } else if (current.status == "PENDING_REVIEW") {
            current
        } else {
            null
        }
    }

    suspend fun cancelTask(accountId: String, storeId: String, task: StoreTaskData, reason: String): StoreTaskData {
        // Progress is clamped to 0..99, so a task at 100 is cancelled with 99 and a negative value
        // becomes 0.
        return updateTask(
            accountId = accountId,
            storeId = storeId,
            task = task,
            status = "CANCELLED",
            progress = task.progress.coerceIn(0, 99),
            cancellationReason = reason.trim(),
        )
    }

    fun observeNotifications(accountId: String, storeId: String): Flow<List<UserNotificationData>> {
        // Each emission from the DAO query is mapped to data objects, so the flow emits again
        // whenever the cached rows change.
        return dao.observeNotifications(accountId, storeId).map { rows -> rows.map { it.toData() } }
    }

    fun observeLatestUnread(accountId: String, storeId: String): Flow<UserNotificationData?> {
        return dao.observeLatestUnread(accountId, storeId).map { it?.toData() }
    }

    suspend fun loadNotifications(accountId: String, storeId: String): List<UserNotificationData> {
        return dao.loadNotifications(accountId, storeId).map { it.toData() }
    }

    suspend fun refreshNotificationHistory(accountId: String, storeId: String, beforeId: Long? = null): Long? {
        // History paging is reached through EggApiCoreClient, so the injected client must be one.
        val page = (api as EggApiCoreClient).userNotifications(beforeId)
        val rows = page.notifications.map { it.toCache(accountId, storeId, it.businessProcessKey) }
        // An empty page skips the write. Callers pass the returned nextBeforeId as beforeId to get
        // the following page.
        if (rows.isNotEmpty()) dao.upsertNotifications(rows)
        return page.nextBeforeId
    }

}
