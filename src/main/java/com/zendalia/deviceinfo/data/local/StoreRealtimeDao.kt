/*
 * Caches realtime state per account and store in Room: one business-process row, its tasks, user
 * notifications, pending task starts and an event cursor. The observe methods return Flows that
 * Room re-emits when their tables change, while the load methods are one-shot suspend reads.
 * replaceRealtimeSnapshot swaps a business's tasks and notifications in a single transaction but
 * keeps cached tasks whose version is newer. upsertTask applies the same version guard to single
 * writes. clearAll empties every cache table here except store_server_settings_cache.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface StoreRealtimeDao : StoreRealtimeCacheCleaner {
    @Query(
        """
        SELECT * FROM store_business_process_cache
        WHERE accountId = :accountId AND storeId = :storeId
        """
    )
    fun observeBusiness(
        accountId: String,
        storeId: String,
    ): Flow<StoreBusinessProcessCacheEntity?>

    @Query(
        """
        SELECT * FROM store_business_process_cache
        WHERE accountId = :accountId AND storeId = :storeId
        """
    )
    suspend fun loadBusiness(
        accountId: String,
        storeId: String,
    ): StoreBusinessProcessCacheEntity?

    @Query(
        """
        SELECT * FROM store_task_cache
        WHERE accountId = :accountId AND storeId = :storeId
          AND businessProcessKey = :businessProcessKey
        ORDER BY createdAt, id
        """
    )
    fun observeTasks(
        accountId: String,
        storeId: String,
        businessProcessKey: String,
    ): Flow<List<StoreTaskCacheEntity>>

    @Query(
        """
        SELECT * FROM store_task_cache
        WHERE accountId = :accountId AND storeId = :storeId
          AND businessProcessKey = :businessProcessKey
        ORDER BY createdAt, id
        """
    )
    suspend fun loadTasks(
        accountId: String,
        storeId: String,
        businessProcessKey: String,
    ): List<StoreTaskCacheEntity>

    @Query(
        """
        SELECT * FROM store_task_cache
        WHERE accountId = :accountId AND storeId = :storeId
          AND businessProcessKey = :businessProcessKey
          AND taskType = :taskType
          AND status = 'PENDING'
        LIMIT 1
        """
    )
    /**
     * Returns one PENDING task of the given type for this business, or null when none match.
     */
    suspend fun loadOpenTask(
        accountId: String,
        storeId: String,
        businessProcessKey: String,
        taskType: String,
    ): StoreTaskCacheEntity?

    @Query(
        """
        SELECT * FROM store_task_cache
        WHERE accountId = :accountId
          AND status = 'PENDING'
        LIMIT 1
        """
    )
    /**
     * Unlike loadOpenTask, this filters only on the account, so a PENDING task from any store or
     * business counts.
     */
    suspend fun loadAccountOpenTask(accountId: String): StoreTaskCacheEntity?

    @Query(
        """
        SELECT * FROM user_notification_cache
        WHERE accountId = :accountId AND storeId = :storeId
        ORDER BY id DESC
        """
    )
    fun observeNotifications(
        accountId: String,
        storeId: String,
    ): Flow<List<UserNotificationCacheEntity>>

    @Query(
        """
        SELECT * FROM user_notification_cache
        WHERE accountId = :accountId AND storeId = :storeId
        ORDER BY id DESC
        """
    )
    suspend fun loadNotifications(
        accountId: String,
        storeId: String,
    ): List<UserNotificationCacheEntity>

    @Query(
        """
        SELECT * FROM user_notification_cache
        WHERE accountId = :accountId
          AND storeId = :storeId
          AND isRead = 0
        ORDER BY id DESC
        LIMIT 1
        """
    )
    /**
     * Emits null while every notification is read; the unread row with the highest id counts as
     * the latest.
     */
    fun observeLatestUnread(
        accountId: String,
        storeId: String,
    ): Flow<UserNotificationCacheEntity?>

    /**
     * REPLACE has no startedAt check here; replaceRealtimeSnapshot applies that check before
     * calling this.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertBusiness(entity: StoreBusinessProcessCacheEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertNotifications(notifications: List<UserNotificationCacheEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertNotification(notification: UserNotificationCacheEntity)

    /**
     * Matches on taskKey alone, whatever the account, store or process key.
     */
    @Query("SELECT * FROM store_task_cache WHERE taskKey = :key LIMIT 1")
    suspend fun cachedTask(key: String): StoreTaskCacheEntity?

    @Query("SELECT * FROM pending_task_start_cache WHERE accountId = :accountId LIMIT 1")
    suspend fun loadPendingTaskStart(accountId: String): PendingTaskStartCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPendingTaskStart(entity: PendingTaskStartCacheEntity)

    /**
     * Rows are found by accountId but deleted by clientRequestId, so callers must keep that id
     * from the loaded row.
     */
    @Query("DELETE FROM pending_task_start_cache WHERE clientRequestId = :clientRequestId")
    suspend fun deletePendingTaskStart(clientRequestId: String)

    @Query(
        """
        UPDATE pending_task_start_cache
        SET lastRequestId = :requestId
        WHERE accountId = :accountId AND storeId = :storeId
        """
    )
    /**
     * Touches every pending start for the account and store; nothing is written when no row
     * exists.
     */
    suspend fun updatePendingRequest(
        accountId: String,
        storeId: String,
        requestId: String?,
    )

    @Query("DELETE FROM pending_task_start_cache")
    suspend fun clearPendingTaskStarts()

    @Query(
        """
        UPDATE store_server_settings_cache
        SET lastRealtimeEventId = :eventId,
            realtimeSyncedAt = :syncedAt
        WHERE accountId = :accountId AND storeId = :storeId
        """
    )
    /**
     * This UPDATE never inserts, so the cursor is kept only once a settings row exists for the
     * account and store.
     */
    suspend fun updateEventCursor(
        accountId: String,
        storeId: String,
        eventId: Long,
        syncedAt: Long,
    )

    @Query(
        """
        DELETE FROM store_task_cache
        WHERE accountId = :accountId AND storeId = :storeId
          AND businessProcessKey = :businessProcessKey
        """
    )
    suspend fun deleteTasksForBusiness(
        accountId: String,
        storeId: String,
        businessProcessKey: String,
    )

    @Query(
        """
        DELETE FROM user_notification_cache
        WHERE accountId = :accountId AND storeId = :storeId
          AND businessProcessKey = :businessProcessKey
        """
    )
    suspend fun deleteNotificationsForBusiness(
        accountId: String,
        storeId: String,
        businessProcessKey: String,
    )

    /**
     * Writes unconditionally and skips the version check in upsertTask.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertServerTask(task: StoreTaskCacheEntity)

    @Query("DELETE FROM store_task_cache WHERE taskKey = :taskKey")
    suspend fun deleteTaskProjection(taskKey: String)

    @Query("DELETE FROM store_business_process_cache")
    suspend fun clearBusinesses()

    @Query("DELETE FROM store_task_cache")
    suspend fun clearTasks()

    @Query("DELETE FROM user_notification_cache")
    suspend fun clearNotifications()

    @Transaction
    override suspend fun clearAll() {
        clearPendingTaskStarts()
        clearNotifications()
        clearTasks()
        clearBusinesses()
    }

    @Transaction
    suspend fun replaceRealtimeSnapshot(
        business: StoreBusinessProcessCacheEntity,
        tasks: List<StoreTaskCacheEntity>,
        notifications: List<UserNotificationCacheEntity>,
    ) {
        // Throws before anything is deleted when processKey is null, so the cache stays as it was.
        val processKey = requireNotNull(business.processKey)
        // Read before the deletion below, because the kept and removed sets depend on the old
        // rows.
        val existingTasks = loadTasks(business.accountId, business.storeId, processKey)
        // Cached tasks with a newer version than the incoming copy are kept and written back.
        val staleIncomingTasks = existingTasks.filter { existing ->
            tasks.any { it.taskKey == existing.taskKey && it.version < existing.version }
        }
        // Removes every task of this business; the newer versions kept above are written back at
        // the end.
        deleteTasksForBusiness(business.accountId, business.storeId, processKey)
        // Also deletes, by taskKey alone, any row that shares a key with a dropped task, even
        // under another account, store or process key.
        existingTasks.filter { existing ->
            tasks.none { it.taskKey == existing.taskKey } &&
                staleIncomingTasks.none { it.taskKey == existing.taskKey }
        }.forEach { deleteTaskProjection(it.taskKey) }
        deleteNotificationsForBusiness(business.accountId, business.storeId, processKey)
        // Looks up the business by account and store only, not by process key.
        val currentBusiness = loadBusiness(business.accountId, business.storeId)
        val currentStartedAt = currentBusiness?.startedAt
        // startedAt values are compared as strings, and a null incoming value becomes an empty
        // string. Example: if cached "B" and incoming "A", the old business row stays, yet its
        // tasks and notifications are still replaced.
        if (currentStartedAt == null || (business.startedAt ?: "") >= currentStartedAt) {
            upsertBusiness(business)
        }
        // The rows were just deleted, so cachedTask finds nothing and each incoming task is
        // written.
        if (tasks.isNotEmpty()) upsertTasks(tasks)
        // Example: cached A at version 5 and incoming A at version 3. Version 3 is written first,
        // then this REPLACE restores version 5.
        staleIncomingTasks.forEach { insertServerTask(it) }
        if (notifications.isNotEmpty()) upsertNotifications(notifications)
    }

    @Transaction
    suspend fun upsertTasks(tasks: List<StoreTaskCacheEntity>) {
        // The nested @Transaction joins the caller's transaction when one is open.
        tasks.forEach { upsertTask(it) }
    }

    @Transaction
    suspend fun upsertTask(task: StoreTaskCacheEntity) {
        // Example: cached version 4 and incoming version 4 overwrites, while incoming version 3
        // returns without writing.
        val existing = cachedTask(task.taskKey)
        // Never overwrite a cached task with an older version.
        if (existing != null && existing.version > task.version) return
        insertServerTask(task)
    }
}
