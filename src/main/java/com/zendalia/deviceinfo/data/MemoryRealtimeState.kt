/*
 * An in-memory store realtime DAO that keeps business processes, tasks, notifications and pending
 * task starts in one immutable State held by a MutableStateFlow. Every write goes through update,
 * which swaps in a copied State with a rebuilt map, so readers never see a half-applied change.
 * Load methods read the current value directly. Observe methods map the whole flow and run their
 * query again on every State change, even when the change is in an unrelated map.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.PendingTaskStartCacheEntity
import com.zendalia.deviceinfo.data.local.StoreBusinessProcessCacheEntity
import com.zendalia.deviceinfo.data.local.StoreRealtimeDao
import com.zendalia.deviceinfo.data.local.StoreTaskCacheEntity
import com.zendalia.deviceinfo.data.local.UserNotificationCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class MemoryRealtimeState : StoreRealtimeDao {
    /**
     * Businesses are keyed by the (accountId, storeId) pair. Tasks, notifications and starts are
     * keyed by taskKey, notificationKey and clientRequestId.
     */
    internal data class State(
        val businesses: Map<Pair<String, String>, StoreBusinessProcessCacheEntity> = emptyMap(),
        val tasks: Map<String, StoreTaskCacheEntity> = emptyMap(),
        val notifications: Map<String, UserNotificationCacheEntity> = emptyMap(),
        val starts: Map<String, PendingTaskStartCacheEntity> = emptyMap()
    )

    /**
     * Holds the single source of truth. Because map adds no distinct filter, an observer can get
     * an equal result again when another map changes.
     */
    private val state = MutableStateFlow(State())
    override fun observeBusiness(accountId: String, storeId: String) =
        state.map { it.businesses[accountId to storeId] }

    override suspend fun loadBusiness(accountId: String, storeId: String) =
        state.value.businesses[accountId to storeId]

    override suspend fun upsertBusiness(business: StoreBusinessProcessCacheEntity) =
        state.update {
            // Adding a pair to the map replaces any row already stored for the same account and
            // store.
            it.copy(businesses = it.businesses + ((business.accountId to business.storeId) to business))
        }

    override suspend fun updatePendingRequest(accountId: String, storeId: String, requestId: String?) =
        state.update {
            // When no business row exists, returning the unchanged state makes the call a no-op,
            // so a pending request is never stored without a business row.
            val current = it.businesses[accountId to storeId] ?: return@update it
            it.copy(businesses = it.businesses + ((accountId to storeId) to current.copy(pendingClientRequestId = requestId)))
        }

    override fun observeTasks(accountId: String, storeId: String, businessProcessKey: String): Flow<List<StoreTaskCacheEntity>> =
        state.map { tasks(it, accountId, storeId, businessProcessKey) }

    override suspend fun loadTasks(accountId: String, storeId: String, businessProcessKey: String) =
        tasks(state.value, accountId, storeId, businessProcessKey)

    override suspend fun loadOpenTask(
        accountId: String,
        storeId: String,
        businessProcessKey: String,
        taskType: String
    ): StoreTaskCacheEntity? = loadTasks(accountId, storeId, businessProcessKey).firstOrNull {
        // loadTasks is sorted by updatedAt descending, so this returns the most recently updated
        // open task of that type.
        it.taskType == taskType && it.status in setOf("PENDING", "IN_PROGRESS")
    }

    override suspend fun loadAccountOpenTask(accountId: String) =
        state.value.tasks.values.firstOrNull { it.accountId == accountId && it.status in setOf("PENDING", "IN_PROGRESS") }

    override suspend fun insertServerTask(task: StoreTaskCacheEntity) = state.update {
        val current = it.tasks[task.taskKey]
        // A stored task is kept only when its version is strictly newer. For example, cached 5
        // against incoming 4 keeps 5, while equal versions let the incoming row replace it. A
        // missing task counts as -1, so an incoming version 0 is accepted.
        if ((current?.version ?: -1L) > task.version) it else it.copy(tasks = it.tasks + (task.taskKey to task))
    }

    override suspend fun cachedTask(taskKey: String) = state.value.tasks[taskKey]

    override suspend fun deleteTasksForBusiness(accountId: String, storeId: String, businessProcessKey: String) =
        state.update { current ->
            current.copy(
                tasks = current.tasks.filterNot {
                    // A task is removed only when all three of account, store and process match.
                    it.value.accountId == accountId && it.value.storeId == storeId &&
                        it.value.businessProcessKey == businessProcessKey
                }
            )
        }

    /**
     * Removing a key that is absent leaves the map unchanged.
     */
    override suspend fun deleteTaskProjection(taskKey: String) = state.update { current ->
        current.copy(tasks = current.tasks - taskKey)
    }

    override fun observeNotifications(accountId: String, storeId: String) =
        state.map { notices(it, accountId, storeId) }

    override suspend fun loadNotifications(accountId: String, storeId: String) =
        notices(state.value, accountId, storeId)

    override fun observeLatestUnread(accountId: String, storeId: String) = state.map {
        // notices sorts by serverNotificationId descending, so this yields the highest-id
        // notification that is neither read nor dismissed.
        notices(it, accountId, storeId).firstOrNull { row ->
            row.readAt == null && row.dismissedAt == null
        }
    }

    /**
     * Incoming rows overwrite cached rows with the same key. If the list repeats a key, the later
     * entry wins.
     */
    override suspend fun upsertNotifications(notifications: List<UserNotificationCacheEntity>) =
        state.update { current ->
            current.copy(
                notifications = current.notifications +
                    notifications.associateBy { it.notificationKey }
            )
        }

    override suspend fun upsertNotification(notification: UserNotificationCacheEntity) =
        upsertNotifications(listOf(notification))

    override suspend fun deleteNotificationsForBusiness(
        accountId: String,
        storeId: String,
        businessProcessKey: String
    ) = state.update { current ->
        current.copy(
            notifications = current.notifications.filterNot {
                // Notifications for other processes of the same store are kept.
                it.value.accountId == accountId && it.value.storeId == storeId &&
                    it.value.businessProcessKey == businessProcessKey
            }
        )
    }

    override suspend fun updateEventCursor(
        accountId: String,
        storeId: String,
        eventId: Long,
        syncedAt: Long
    ) = state.update {
        // A missing business makes this a no-op. Both cursors only move forward: lastEventId 10
        // with eventId 7 stays 10. A null lastEventId counts as 0.
        val current = it.businesses[accountId to storeId] ?: return@update it
        it.copy(
            businesses = it.businesses + ((accountId to storeId) to current.copy(
                lastEventId = maxOf(current.lastEventId ?: 0L, eventId),
                syncedAtEpochMillis = maxOf(current.syncedAtEpochMillis, syncedAt)
            ))
        )
    }

    /**
     * The parameter is named state, which shadows the field, so the field is reached through
     * this.state.
     */
    override suspend fun upsertPendingTaskStart(state: PendingTaskStartCacheEntity) =
        this.state.update {
            it.copy(starts = it.starts + (state.clientRequestId to state))
        }

    override suspend fun loadPendingTaskStart(accountId: String) =
        state.value.starts.values.firstOrNull { it.accountId == accountId }

    override suspend fun deletePendingTaskStart(clientRequestId: String) =
        state.update { it.copy(starts = it.starts - clientRequestId) }

    override suspend fun clearBusinesses() = state.update { it.copy(businesses = emptyMap()) }
    override suspend fun clearTasks() = state.update { it.copy(tasks = emptyMap()) }
    override suspend fun clearNotifications() = state.update { it.copy(notifications = emptyMap()) }
    override suspend fun clearPendingTaskStarts() = state.update { it.copy(starts = emptyMap()) }
    /**
     * This sets a fresh State directly instead of using update.
     */
    override suspend fun clearAll() { state.value = State() }

    /**
     * The snapshot is rejected when the cached serverProcessId is numerically larger. For example,
     * cached "12" against snapshot "11" keeps the cache, and non-numeric or null ids count as 0.
     * It is also rejected when the processKey matches and the cached lastEventId is larger, as
     * with 30 against 25.
     */
    override suspend fun replaceRealtimeSnapshot(
        business: StoreBusinessProcessCacheEntity,
        tasks: List<StoreTaskCacheEntity>,
        notifications: List<UserNotificationCacheEntity>
    ) = state.update { current ->
        val existing = current.businesses[business.accountId to business.storeId]
        // Keep the cached state when the snapshot is older than the cached process or its last event.
        if ((existing?.serverProcessId?.toLongOrNull() ?: 0L) > (business.serverProcessId?.toLongOrNull() ?: 0L) ||
            (
                existing?.processKey == business.processKey &&
                    (existing?.lastEventId ?: 0L) > (business.lastEventId ?: 0L)
            )
        ) return@update current
        // The business row is replaced whole, and tasks and notifications are rebuilt around it in
        // the same update.
        current.copy(
            businesses = current.businesses + ((business.accountId to business.storeId) to business),
            tasks = current.tasks.filterNot {
                // This removes exactly the rows that tasks() would return for this account and
                // store: those of this process, plus open or pending-review tasks of any process.
                // The snapshot's tasks are then added.
                it.value.accountId == business.accountId && it.value.storeId == business.storeId &&
                    (it.value.businessProcessKey == business.processKey ||
                        it.value.status in setOf("PENDING", "IN_PROGRESS", "PENDING_REVIEW"))
            } + tasks.associate { task ->
                val currentTask = current.tasks[task.taskKey]
                // current.tasks is read before the filter takes effect, so a cached copy with a
                // higher version survives even if it was filtered out. For example, cached version
                // 3 against snapshot version 2 keeps 3.
                task.taskKey to if (currentTask != null && currentTask.version > task.version) {
                    currentTask
                } else {
                    task
                }
            },
            notifications = current.notifications.filterNot {
                // Only this process's notifications are replaced. Notifications of other processes
                // for the same store stay.
                it.value.accountId == business.accountId &&
                    it.value.storeId == business.storeId &&
                    it.value.businessProcessKey == business.processKey
            } + notifications.associateBy { it.notificationKey }
        )
    }

    private fun tasks(value: State, account: String, store: String, process: String) =
        value.tasks.values.filter {
            // Tasks from other processes are included while they are pending, in progress or
            // pending review.
            it.accountId == account && it.storeId == store &&
                (it.businessProcessKey == process || it.status in setOf("PENDING", "IN_PROGRESS", "PENDING_REVIEW"))
        }.sortedWith(
            compareByDescending<StoreTaskCacheEntity> { it.updatedAt }.thenByDescending { it.taskKey }
        )

    private fun notices(value: State, account: String, store: String) =
        value.notifications.values.filter { it.accountId == account && it.storeId == store }
            .sortedByDescending { it.serverNotificationId }
}
