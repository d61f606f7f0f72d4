/*
 * Keeps one cached business-process row per account and store, and moves it between a pending
 * start, RUNNING and STOPPED as the server confirms each change. Reads come from the DAO, either
 * once or as a flow. Connection state is passed straight through from the socket client. A start
 * is meant to begin with prepareStartRequest and end with confirmRunning or confirmStopped, which
 * both clear the pending request id.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.PendingTaskStartCacheEntity
import com.zendalia.deviceinfo.data.local.StoreBusinessProcessCacheEntity
import com.zendalia.deviceinfo.data.local.StoreRealtimeDao
import com.zendalia.deviceinfo.data.local.StoreTaskCacheEntity
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.EggApiCoreClient
import com.zendalia.deviceinfo.data.network.PurchaseEmptyBoxReleaseBoxesChangeRequest
import com.zendalia.deviceinfo.data.network.PurchaseEmptyBoxReleaseRequest
import com.zendalia.deviceinfo.data.network.RealtimeTaskPreparationUpdateCommand
import com.zendalia.deviceinfo.data.network.RealtimeTaskStartCommand
import com.zendalia.deviceinfo.data.network.RealtimeTaskUpdateCommand
import com.zendalia.deviceinfo.data.network.StoreChildProcessPayload
import com.zendalia.deviceinfo.data.network.StoreRealtimeSnapshotPayload
import com.zendalia.deviceinfo.data.network.StoreRealtimeSocketClient
import com.zendalia.deviceinfo.data.network.StoreTaskPayload
import com.zendalia.deviceinfo.data.network.StoreTaskTemporaryBalanceRequest
import com.zendalia.deviceinfo.data.network.TaskLocationSamplePayload
import com.zendalia.deviceinfo.tracking.TaskTracking
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

class StoreRealtimeRepository(
    private val api: EggApiClient,
    private val dao: StoreRealtimeDao,
    private val socket: StoreRealtimeSocketClient,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }
    /**
     * The same socket flow whose current value isRealtimeConnected reads directly through .value.
     */
    val realtimeConnected: Flow<Boolean> = socket.connected

    fun isRealtimeConnected(): Boolean = socket.connected.value

    fun isRealtimeConnectedForBusiness(businessKey: String): Boolean {
        return socket.isConnectedForBusiness(businessKey)
    }

    suspend fun loadBusiness(
        accountId: String,
        storeId: String,
    ): VerifiedBusinessProcess? {
        return dao.loadBusiness(accountId, storeId)?.toData()
    }

    fun observeBusiness(
        accountId: String,
        storeId: String,
    ): Flow<VerifiedBusinessProcess?> {
        // Emits null for as long as no row exists for this account and store pair, and maps each
        // DAO emission on its own.
        return dao.observeBusiness(accountId, storeId).map { it?.toData() }
    }

    // 复用已缓存的 clientRequestId；没有时生成新的并先写入缓存。
    suspend fun prepareStartRequest(
        accountId: String,
        storeId: String,
    ): String {
        val existing = dao.loadBusiness(accountId, storeId)
        // Repeated calls before a confirmation return the same id, so a retried start reuses it;
        // only confirmRunning and confirmStopped reset it to null.
        existing?.pendingClientRequestId?.let { return it }
        val clientRequestId = UUID.randomUUID().toString()
        // With no cached row, a STOPPED placeholder is written with syncedAtEpochMillis 0; an
        // existing row keeps every field except the new pending id.
        dao.upsertBusiness(
            (existing ?: StoreBusinessProcessCacheEntity(
                accountId = accountId,
                storeId = storeId,
                serverProcessId = null,
                processKey = null,
                status = "STOPPED",
                startedAt = null,
                closedAt = null,
                syncedAtEpochMillis = 0L,
                pendingClientRequestId = clientRequestId,
                lastEventId = null,
            )).copy(pendingClientRequestId = clientRequestId),
        )
        return clientRequestId
    }

    suspend fun confirmRunning(
        accountId: String,
        storeId: String,
        process: StoreBusinessProcessData,
    ): VerifiedBusinessProcess {
        val existing = dao.loadBusiness(accountId, storeId)
        // Builds a fresh row from the server process rather than copying the cached one, so
        // closedAt and the pending id always end up null.
        val entity = StoreBusinessProcessCacheEntity(
            accountId = accountId,
            storeId = storeId,
            serverProcessId = process.id,
            processKey = process.processKey,
            status = "RUNNING",
            startedAt = Instant.ofEpochMilli(process.startedAtEpochMillis).toString(),
            closedAt = null,
            syncedAtEpochMillis = System.currentTimeMillis(),
            pendingClientRequestId = null,
            lastEventId = existing.takeIf { it?.processKey == process.processKey }?.lastEventId,
        )
        dao.upsertBusiness(entity)
        return entity.toData()
    }

    suspend fun confirmStopped(
        accountId: String,
        storeId: String,
        process: StoreBusinessProcessData? = null,
    ): VerifiedBusinessProcess {
        val existing = dao.loadBusiness(accountId, storeId)
        // Values from the process win and cached ones fill the gaps, but closedAt comes only from
        // the process, so a call without one writes a null closedAt; lastEventId is always carried
        // over.
        val entity = StoreBusinessProcessCacheEntity(
            accountId = accountId,
            storeId = storeId,
            serverProcessId = process?.id ?: existing?.serverProcessId,
            processKey = process?.processKey ?: existing?.processKey,
            status = "STOPPED",
            startedAt = process?.let { Instant.ofEpochMilli(it.startedAtEpochMillis).toString() } ?: existing?.startedAt,
            closedAt = process?.closedAtEpochMillis?.let { Instant.ofEpochMilli(it).toString() },
            syncedAtEpochMillis = System.currentTimeMillis(),
            pendingClientRequestId = null,
            lastEventId = existing?.lastEventId,
        )
        dao.upsertBusiness(entity)
        return entity.toData()
    }

    suspend fun synchronizeSnapshot(
        accountId: String,
        storeId: String,
        businessProcessKey: String,
    ): VerifiedBusinessProcess {
        // The snapshot fetched for this key is passed to persistSnapshot, and its result becomes
        // the return value.
        val snapshot = api.storeRealtimeSnapshot(businessProcessKey.requireRealtimeUUID())
        return persistSnapshot(accountId, storeId, snapshot)
    }

    /*
     * Keeps a local cache of a store's realtime business process, tasks and notifications in step with
     * the remote API, and reads tasks back for one account, store and process. Snapshots go from the
     * API through persistSnapshot into a single dao.replaceRealtimeSnapshot call.
     * verifyOriginalPurchaseTask upserts tasks without touching the process row. Cached reads come
     * from the dao, either as a Flow or once, while single-task detail and management lists come
     * straight from the API and are never written to the cache.
     */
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
                activeStoreId = storeId,
                expectedBusinessKey = it.businessProcessKey,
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
            activeStoreId = storeId,
            lastEventId = snapshot.lastEventId,
        )
        // Throws before any dao write when the snapshot's process has no key, so the previous
        // cache stays as it was; the key is also needed as the notification fallback below.
        val processKey = requireNotNull(process.processKey)
        dao.replaceRealtimeSnapshot(
            business = process,
            tasks = snapshot.tasks.map {
                it.toCache(
                    accountId = accountId,
                    activeStoreId = storeId,
                    expectedBusinessKey = it.businessProcessKey,
                )
            },
            notifications = snapshot.notifications.map {
                // Tasks fall back to their own business process key, but notifications fall back
                // to the snapshot's process key.
                it.toCache(
                    accountId = accountId,
                    activeStoreId = storeId,
                    expectedBusinessKey = processKey,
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
            activeStoreId = storeId,
            expectedBusinessKey = task.businessProcessKey,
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
                    activeStoreId = storeId,
                    expectedBusinessKey = it.businessProcessKey,
                ).toData()
            }

    /*
     * Starts and updates realtime store tasks by sending commands over the socket client, and keeps a
     * local pending-start record so that a repeated start can reuse the same client request id.
     * startTask saves that record before it sends "task.start". It then decodes the reply, caches the
     * returned task and removes the record. updateTask builds an update command from the task's key
     * and version and passes it to executeTaskUpdate.
     */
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
                // For these in-flight codes the record is kept, so the next matching start reuses the
                // id; every other error deletes it.
                if (e.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_UNKNOWN", "CLIENT_REQUEST_RESULT_UNKNOWN")) {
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

    /*
     * Sends realtime task changes for a store to the API and mirrors the task the server returns into
     * the local DAO cache. Each write builds a request from the caller's task snapshot, using its
     * version as the base version, then upserts the returned task and hands it back as StoreTaskData.
     * On certain ApiException codes it re-fetches the task, caches it only if the task is still
     * assigned to the account, and rethrows. Empty-box release requests are kept in a shared
     * concurrent map so that a retry resends the same payload.
     */
    /**
     * An entry lasts from the first attempt until success or an error other than the two in-flight
     * codes. A retry with the same key reuses the first payload, including its expectedVersion,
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
            expectedVersion = task.version,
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
            expectedVersion = task.version,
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
                expectedVersion = task.version,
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

    /*
     * Sends empty-box release count changes and prepayment method changes for a store task to the
     * remote API, then writes the returned task into the local cache. Server replies are checked
     * against the request before anything is cached. On known conflict errors the latest task is
     * fetched, so the cache matches the server before the error propagates.
     */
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

    /*
     * Keeps a local task cache in step with the server for a store's realtime tasks. Reads come from
     * the HTTP client and are written through the DAO before being returned as data. Updates go over
     * the socket as a "task.update" command, are checked against the sent task and command, and are
     * cached only when the task is assigned to the current account.
     */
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
        val context = validateTaskStartContext(
            api.taskStartContext(taskType),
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
            accountId = payload.assignedUserId,
            activeStoreId = storeId,
            expectedBusinessKey = task.businessProcessKey,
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

    /*
     * Reports location samples and tracking status over the realtime socket, and fetches store tasks
     * from the API, checks them and caches them through the DAO. Location reports take the server's
     * latest sequence and then send over the socket, all while holding a single mutex. Task loads and
     * the delivery-closing preview write their task to the cache before returning it.
     */
    /**
     * Holding this lock across the server fetch and the send stops two concurrent reports from
     * reading the same last sequence and sending duplicate numbers.
     */
    private val locationSendLock = Mutex()

    suspend fun loadAccountOpenTask(accountId: String): StoreTaskData? =
        dao.loadAccountOpenTask(accountId)?.toData()

    /**
     * Works from the cached task's last sequence, whereas reportLocationSampleOnce uses the
     * server's value.
     */
    fun nextLocationSequence(task: StoreTaskData): Long = task.locationLastSequence + 1L

    suspend fun reportLocationSampleOnce(taskKey: String, sample: TaskLocationSamplePayload) {
        locationSendLock.withLock {
            // Throws IllegalStateException before any network call when the socket is
            // disconnected.
            check(socket.connected.value) { "网络不可用" }
            val task = api.storeTask(taskKey)
            // Only samples captured within the last 30 seconds are accepted.
            val ageMs = Duration.between(Instant.parse(sample.capturedAt), Instant.now()).toMillis()
            // A sample captured 31 s ago gives 31000 ms and is rejected. A future timestamp gives
            // a negative age and is rejected too.
            check(ageMs in 0L..30_000L) { "请重新采集当前位置" }
            // The sample's own sequence is overwritten: a server lastSequence of 7 gives 8, and no
            // latest location gives 1.
            val nextSample = sample.copy(sequence = (task.latestLocation?.lastSequence ?: 0L) + 1L)
            socket.command(
                "location.report",
                json.encodeToJsonElement(RealtimeLocationReportCommand(taskKey, "ACTIVE", listOf(nextSample))),
            )
        }
    }

    /**
     * Sends an empty sample list with only the status, without the lock or a connection check.
     */
    suspend fun reportTrackingStatus(taskKey: String, trackingStatus: String) {
        socket.command(
            "location.report",
            json.encodeToJsonElement(RealtimeLocationReportCommand(taskKey, trackingStatus, emptyList())),
        )
    }

    suspend fun loadOwnTask(accountId: String, storeId: String, taskKey: String, taskType: String): StoreTaskData {
        val task = api.storeTask(requireRealtimeUUID(taskKey))
        // If any of the four fields differs, this throws IllegalArgumentException and nothing is
        // cached.
        require(
            task.taskKey == taskKey &&
                task.storeId == storeId &&
                task.assignedUserId == accountId &&
                task.taskType == taskType,
        ) { "任务归属已变化" }
        val cache = task.toCache(accountId, storeId, task.businessProcessKey)
        dao.upsertTask(cache)
        return cache.toData()
    }

    suspend fun deliveryClosingPreview(accountId: String, storeId: String, taskKey: String): DeliveryClosingData {
        val preview = api.deliveryClosingPreview(requireRealtimeUUID(taskKey))
        val data = preview.toDeliveryClosingData(accountId, storeId, taskKey)
        val cache = preview.task.toCache(
            accountId = accountId,
            activeStoreId = storeId,
            expectedBusinessKey = data.task.businessProcessKey,
        )
        dao.upsertTask(cache)
        return data
    }

    suspend fun endDeliveryTask(accountId: String, storeId: String, task: StoreTaskData): StoreTaskData {
        // Any other task type throws IllegalArgumentException before endOnlineTask runs.
        require(task.taskType == "DELIVERY")
        return endOnlineTask(accountId, storeId, task)
    }

    /*
     * Moves store tasks through status changes with updateTask, keeps the local DAO cache in line with
     * the server, and exposes cached notifications as flows or one-shot lists. Finishing a task always
     * goes from PENDING to IN_PROGRESS at progress 1, then to PENDING_REVIEW at 100, so callers may
     * pass a task at either stage. Notification history is fetched one page at a time from the core
     * client and written into the same cache that the observers read.
     */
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

    /*
     * Sends a read or dismiss action for one notification to the API, caches the notification the
     * server returns under the given account and store, and hands back the cached form. Both methods
     * run the same steps in the same order: call, convert, upsert, return.
     */
    suspend fun readNotification(
        accountId: String,
        storeId: String,
        notificationKey: String,
    ): UserNotificationData {
        val payload = api.readUserNotification(notificationKey.requireRealtimeUUID())
        // The business process key is taken from the server's reply, not supplied by the caller.
        val entity = payload.toCache(accountId, storeId, payload.businessProcessKey)
        dao.upsertNotification(entity)
        // Returning the converted entity means the caller sees exactly what was stored.
        return entity.toData()
    }

    suspend fun dismissNotification(
        accountId: String,
        storeId: String,
        notificationKey: String,
    ): UserNotificationData {
        val payload = api.dismissUserNotification(notificationKey.requireRealtimeUUID())
        val entity = payload.toCache(accountId, storeId, payload.businessProcessKey)
        dao.upsertNotification(entity)
        return entity.toData()
    }
}
