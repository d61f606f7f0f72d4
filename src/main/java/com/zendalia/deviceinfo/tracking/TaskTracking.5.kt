/*
 * Manages one tracked task session, holding the engine and its session row as shared state that
 * each suspend call changes only under the supplied mutex. An interruption records a gap from the
 * last data point and persists; finishing a matching task closes the engine, stores the session as
 * inactive, then drops both.
 */
package com.zendalia.deviceinfo.tracking

import android.os.SystemClock
import com.zendalia.deviceinfo.data.network.TaskLocationAccess
import com.zendalia.deviceinfo.data.network.TaskLocationCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TaskTracking(
    private val locationCache: TaskLocationCache,
    private val currentIdentity: () -> Pair<String, String>?,
    private val dao: TrackingDao,
    private val mutex: Mutex,
    private val scope: CoroutineScope,
) {
    private var engine: TrackingEngine? = null
    private var row: TrackingSessionRow? = null

    /**
     * Location access is invalidated only on permission loss, and only when both an identity and a
     * current task exist.
     */
    suspend fun interrupt(reason: String) = mutex.withLock {
        if (reason == "PERMISSION_LOST") {
            val identity = currentIdentity()
            val task = row?.task
            if (identity != null && task != null) {
                locationAccess(identity.first, identity.second, task)?.invalidate?.invoke()
            }
        }
        engine?.data?.last?.let { engine?.gap(it, now(), reason) }
        engine?.data?.latest = null
        persist()
    }

    suspend fun finishTask(task: String, at: TrackingMoment) = mutex.withLock {
        if (row?.task == task && matches(row!!)) {
            locationCache.clear()
            drainSensors()
            engine?.finish(at)
            persist()
            // Store the session as no longer active before dropping it.
            row = row?.copy(active = false)
            row?.let { dao.session(it) }
            engine = null
            row = null
        }
    }.also {
        // The flush is launched after the lock is released, and it runs even when no session
        // matched the task.
        scope.launch { flush(true) }
    }

    companion object {
        fun now(): TrackingMoment = TrackingMoment(System.currentTimeMillis(), SystemClock.elapsedRealtime())
    }
}
