/*
 * Restores or starts tracking for one task of the current account and store. Under a mutex, start
 * rebuilds a TrackingEngine from the saved snapshot and stored motion intervals, and the engine
 * feeds new intervals into observed and record changes into changes. It then persists the session
 * row and replaces the periodic flush loop.
 */
package com.zendalia.deviceinfo.tracking

import android.os.SystemClock
import com.zendalia.deviceinfo.data.network.StoreRealtimeSocketClient
import com.zendalia.deviceinfo.data.network.TaskLocationCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class TaskTracking(
    private val scope: CoroutineScope,
    private val dao: TrackingDao,
    private val json: Json,
    private val currentIdentity: () -> Pair<String?, String?>,
    private val locationCache: TaskLocationCache,
    private val socket: StoreRealtimeSocketClient,
) {
    private val observed = mutableListOf<TrackingInterval>()
    /**
     * Keyed by record id, so a later change to a record replaces the earlier one but keeps its
     * first position.
     */
    private val changes = linkedMapOf<String, TrackingRecord>()

    private val mutex = Mutex()
    private var engine: TrackingEngine? = null
    private var timer: Job? = null
    private var row: TrackingSessionRow? = null

    suspend fun start(account: String, store: String, taskUid: String) {
        mutex.withLock {
            val owner = currentIdentity()
            // A start for any other account and store pair returns without touching the location
            // cache.
            if (owner != (account to store)) return
            val identity = identityKey(account, store)
            // This local shadows the constructor's scope, hence this.scope when launching below.
            val scope = "$identity/$taskUid"
            locationCache.activate(scope)
            // Already tracking this task: the cache is reactivated, but nothing is rebuilt.
            if (row?.scope == scope) return
            val saved = dao.session(scope)
            // A missing row or undecodable state both yield an empty snapshot.
            val snapshot = saved?.let { runCatching { json.decodeFromString(TrackingSnapshot.serializer(), it.state) }.getOrNull() }
                ?: TrackingSnapshot()
            observed.clear()
            changes.clear()
            val intervals = dao.motion(scope)
            // Stored motion rows replace the snapshot's intervals; otherwise the snapshot's own
            // intervals are queued in observed.
            if (intervals.isNotEmpty()) {
                snapshot.intervals.clear()
                snapshot.intervals += intervals.map { json.decodeFromString(TrackingInterval.serializer(), it.payload) }
            } else {
                observed += snapshot.intervals
            }
            engine = TrackingEngine(taskUid, snapshot, { observed.add(it) }, { changes[it.id] = it })
            // A saved last moment means tracking stopped earlier, so the time from it to now is
            // recorded as a gap.
            snapshot.last?.let { engine!!.gap(it, now(), "PROCESS_RESUMED") }
            row = TrackingSessionRow(scope, identity, taskUid, snapshot.deviceSessionId, "", true)
            persist()
            timer?.cancel()
            // Flush every 20 seconds while the account socket is not connected.
            timer = this.scope.launch {
                while (isActive) {
                    delay(20_000)
                    if (!socket.accountConnected) flush()
                }
            }
        }
    }

    companion object {
        /**
         * Pairs wall-clock time with elapsedRealtime, which counts from boot and includes deep
         * sleep.
         */
        fun now() = TrackingMoment(System.currentTimeMillis(), SystemClock.elapsedRealtime())
    }
}
