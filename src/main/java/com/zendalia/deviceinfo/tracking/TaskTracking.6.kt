/*
 * Stops a tracking task and saves its pending state to the local database. A mutex guards the
 * session row, the engine and the two pending buffers (record changes and motion intervals).
 * persist writes all of them in one transaction and empties the buffers only after the commit
 * succeeds. stop persists, saves the session row a last time and drops the in-memory state, then
 * forces a flush once the lock is released.
 */
package com.zendalia.deviceinfo.tracking

import android.content.Context
import android.os.SystemClock
import androidx.room.withTransaction
import com.zendalia.deviceinfo.data.network.TaskLocationCache
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

// This file shows one part of the TaskTracking class: the code that stops a running task,
// checks whether a stored session row belongs to the current identity, and persists the
// pending session, sample, record and motion changes inside one database transaction.
// Members used here but declared in other parts of the class:
//   private fun drainSensors()
//   private fun identityKey(account: String, store: String): String
//   suspend fun flush(force: Boolean)
class TaskTracking(
    context: Context,
    private val locationCache: TaskLocationCache,
    private val identity: suspend () -> Pair<String, String>?,
    sensors: () -> TrackingSensorBatch,
) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val db = TrackingDatabase.get(context)
    private val dao = db.dao()
    private val mutex = Mutex()
    private var engine: TrackingEngine? = null
    private var row: TrackingSessionRow? = null
    /**
     * Keyed by record id, so a second change to the same record replaces the first and only the
     * newest revision is written.
     */
    private val changes = LinkedHashMap<String, TrackingRecord>()
    private val observed = mutableListOf<TrackingInterval>()
    @Volatile private var sensorSnapshot: (() -> TrackingSensorBatch)? = sensors
    @Volatile private var storageError: String? = null

    suspend fun stop(taskEnded: Boolean) {
        mutex.withLock {
            locationCache.clear()
            drainSensors()
            sensorSnapshot = null
            // If the task is paused rather than ended, a "TRACKING_PAUSED" gap runs from the last
            // data point to now instead of finishing the engine.
            if (taskEnded) engine?.finish(now()) else engine?.data?.last?.also { engine?.gap(it, now(), "TRACKING_PAUSED") }
            persist()
            // The row is saved with ended set to false before row and engine are cleared.
            row = row?.copy(ended = false)
            row?.let { dao.session(it) }
            engine = null
            row = null
        }
        // This call runs after withLock returns, so it is outside the mutex.
        flush(force = true)
    }

    /**
     * A missing identity gives false, so a row never matches when no account is known.
     */
    private suspend fun matches(value: TrackingSessionRow): Boolean = identity()?.let { (account, store) -> value.identity == identityKey(account, store) } == true

    private suspend fun persist(row: TrackingSampleRow? = null) {
        val current = this.row ?: return
        val active = engine ?: return
        // The copy empties the point list, so the stored session payload carries no points and the
        // engine's own data is left unchanged.
        val payload = active.data.copy(points = ArrayList())
        val next = current.copy(payload = json.encodeToString(payload))
        try {
            db.withTransaction {
                dao.session(next)
                if (changes.isNotEmpty()) dao.records(changes.values.map { TrackingRecordRow(current.scope, it.id, it.revision, json.encodeToString(it), trackingMillis(it.startedAt)) })
                // This row is the sample parameter, not the session field, so the call from stop
                // (which passes null) writes no sample.
                row?.let { dao.sample(it) }
                if (observed.isNotEmpty()) dao.motion(observed.map { TrackingMotionRow(scope = current.scope, endedAt = it.end, payload = json.encodeToString(it)) })
            }
            // The buffers are cleared only after the commit, so a failed write keeps them for the
            // next attempt.
            changes.clear()
            observed.clear()
            this.row = next
            storageError = null
        } catch (error: Exception) {
            // Cancellation is rethrown so that it is not stored as a storage error.
            if (error is CancellationException) throw error
            storageError = "定位本地保存失败，数据不完整"
        }
    }

    companion object {
        /**
         * Pairs wall-clock time with elapsedRealtime, which keeps counting during sleep and is not
         * affected by changes to the wall clock.
         */
        fun now(): TrackingMoment = TrackingMoment(System.currentTimeMillis(), SystemClock.elapsedRealtime())
    }
}
