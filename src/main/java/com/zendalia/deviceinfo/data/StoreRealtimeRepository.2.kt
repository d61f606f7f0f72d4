/*
 * Keeps a local cache of a store's realtime business process, tasks and notifications in step with
 * the remote API, and reads tasks back for one account, store and process. Snapshots go from the
 * API through persistSnapshot into a single dao.replaceRealtimeSnapshot call.
 * verifyOriginalPurchaseTask upserts tasks without touching the process row. Cached reads come
 * from the dao, either as a Flow or once, while single-task detail and management lists come
 * straight from the API and are never written to the cache.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreRealtimeDao
import com.zendalia.deviceinfo.data.local.StoreTaskCacheEntity
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreRealtimeSnapshotPayload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class StoreRealtimeRepository(
    private val api: EggApiClient,
    private val dao: StoreRealtimeDao,
) {
    /**
     * Fetches the current snapshot and hands it to persistSnapshot, so the returned process and
     * any failure are those of persistSnapshot.
     */
    suspend fun synchronizeCurrentSnapshot(
        accountId: String,
        storeId: String,
    ): VerifiedBusinessProcess {
        val snapshot = api.storeRealtimeSnapshot("")
        return persistSnapshot(accountId, storeId, snapshot)
    }

    // Fails unless the caller still has an open purchase task for this process,
    // then refreshes the cached tasks of the process.
    suspend fun verifyOriginalPurchaseTask(
        accountId: String,
        storeId: String,
        businessKey: String,
    ) {
        val tasks = api.storeTasks(requireRealtimeUUID(businessKey)).tasks
        if (tasks.none {
                it.storeId == storeId &&
                    it.assignedUserId == accountId &&
                    it.businessProcessKey == businessKey &&
                    it.taskType == "PURCHASE" &&
                    it.status in setOf("PENDING", "IN_PROGRESS")
            }
        ) throw IllegalStateException("PURCHASE_CLOSING_CHANGED")
        // Every returned task is cached under the caller's accountId, not just the matching
        // purchase task. This happens only after the check above passes, so a failed check writes
        // nothing.
        dao.upsertTasks(tasks.map {
            it.toCache(
                accountId = accountId,
                storeId = storeId,
                fallbackProcessKey = it.businessProcessKey,
            )
        })
    }

    suspend fun persistSnapshot(
        accountId: String,
        storeId: String,
        snapshot: StoreRealtimeSnapshotPayload,
    ): VerifiedBusinessProcess {
        val process = snapshot.businessProcess.toCache(
            accountId = accountId,
            storeId = storeId,
            fallbackEventKey = snapshot.lastEventId,
        )
        // Throws before any dao write when the snapshot's process has no key, so the previous
        // cache stays as it was; the key is also needed as the notification fallback below.
        val processKey = requireNotNull(process.processKey)
        dao.replaceRealtimeSnapshot(
            process = process,
            tasks = snapshot.tasks.map {
                it.toCache(
                    accountId = accountId,
                    storeId = storeId,
                    fallbackProcessKey = it.businessProcessKey,
                )
            },
            notifications = snapshot.notifications.map {
                // Tasks fall back to their own business process key, but notifications fall back
                // to the snapshot's process key.
                it.toCache(
                    accountId = accountId,
                    storeId = storeId,
                    fallbackProcessKey = processKey,
                )
            },
        )
        return process.toData()
    }

    /**
     * Each list the dao emits is converted row by row into StoreTaskData.
     */
    fun observeTasks(
        accountId: String,
        storeId: String,
        businessProcessKey: String,
    ): Flow<List<StoreTaskData>> =
        dao.observeTasks(accountId, storeId, businessProcessKey)
            .map { rows -> rows.map(StoreTaskCacheEntity::toData) }

    suspend fun loadTasks(
        accountId: String,
        storeId: String,
        businessProcessKey: String,
    ): List<StoreTaskData> =
        dao.loadTasks(accountId, storeId, businessProcessKey).map(StoreTaskCacheEntity::toData)

    suspend fun loadTaskDetail(
        storeId: String,
        taskKey: String,
    ): StoreTaskData {
        val task = api.storeTask(requireRealtimeUUID(taskKey))
        // Throws IllegalArgumentException for a task whose store or key differs from the request.
        // The task's own assignee is used as its accountId.
        require(task.storeId == storeId && task.taskKey == taskKey)
        return task.toCache(
            accountId = task.assignedUserId,
            storeId = storeId,
            fallbackProcessKey = task.businessProcessKey,
        ).toData()
    }

    /**
     * Reads straight from the API, and each task keeps its own assignee as accountId, so the list
     * can span several users.
     */
    suspend fun loadManagementTasks(
        storeId: String,
        businessProcessKey: String,
    ): List<StoreTaskData> =
        api.storeTasks(requireRealtimeUUID(businessProcessKey), true)
            .tasks
            .map {
                it.toCache(
                    accountId = it.assignedUserId,
                    storeId = storeId,
                    fallbackProcessKey = it.businessProcessKey,
                ).toData()
            }

}
