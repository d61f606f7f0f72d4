/*
 * Reports location samples and tracking status over the realtime socket, and fetches store tasks
 * from the API, checks them and caches them through the DAO. Location reports take the server's
 * latest sequence and then send over the socket, all while holding a single mutex. Task loads and
 * the delivery-closing preview write their task to the cache before returning it.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreRealtimeDao
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreRealtimeSocketClient
import com.zendalia.deviceinfo.data.network.TaskLocationSamplePayload
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import java.time.Duration
import java.time.Instant

class StoreRealtimeRepository(
    private val api: EggApiClient,
    private val dao: StoreRealtimeDao,
    private val socket: StoreRealtimeSocketClient,
    private val json: Json,
) {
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
            storeId = storeId,
            preserveBusinessProcessKey = data.task.businessProcessKey,
        )
        dao.upsertTask(cache)
        return data
    }

    suspend fun endDeliveryTask(accountId: String, storeId: String, task: StoreTaskData): StoreTaskData {
        // Any other task type throws IllegalArgumentException before endOnlineTask runs.
        require(task.taskType == "DELIVERY")
        return endOnlineTask(accountId, storeId, task)
    }

}
