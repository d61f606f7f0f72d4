/*
 * Keeps one cached business-process row per account and store, and moves it between a pending
 * start, RUNNING and STOPPED as the server confirms each change. Reads come from the DAO, either
 * once or as a flow. Connection state is passed straight through from the socket client. A start
 * is meant to begin with prepareStartRequest and end with confirmRunning or confirmStopped, which
 * both clear the pending request id.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreBusinessProcessCacheEntity
import com.zendalia.deviceinfo.data.local.StoreRealtimeDao
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.PurchaseEmptyBoxReleaseRequest
import com.zendalia.deviceinfo.data.network.StoreRealtimeSocketClient
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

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
    private val locationSendLock = Mutex()
    private val frozenReleaseRequests = ConcurrentHashMap<String, PurchaseEmptyBoxReleaseRequest>()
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
        // With no cached row, a STOPPED placeholder is written with updatedAtEpochMillis 0; an
        // existing row keeps every field except the new pending id.
        dao.upsertBusiness(
            (existing ?: StoreBusinessProcessCacheEntity(
                accountId = accountId,
                storeId = storeId,
                serverProcessId = null,
                processKey = null,
                runtimeState = "STOPPED",
                startedAt = null,
                closedAt = null,
                updatedAtEpochMillis = 0L,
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
            runtimeState = "RUNNING",
            startedAt = Instant.ofEpochMilli(process.startedAtEpochMillis).toString(),
            closedAt = null,
            updatedAtEpochMillis = System.currentTimeMillis(),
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
            runtimeState = "STOPPED",
            startedAt = process?.let { Instant.ofEpochMilli(it.startedAtEpochMillis).toString() } ?: existing?.startedAt,
            closedAt = process?.closedAtEpochMillis?.let { Instant.ofEpochMilli(it).toString() },
            updatedAtEpochMillis = System.currentTimeMillis(),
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

}
