/*
 * Tracks one active delivery task for the live account and store, with every entry point
 * serialized by one mutex. Each fix is published to a per-task location cache, and it is read back
 * only while the stored session row is active and matches the requested task and identity.
 * Movement intervals and fixes both update a tracking engine and then call persist. Fixes that
 * arrive within five seconds of the last recorded one still reach the cache but skip the engine.
 */
package com.zendalia.deviceinfo.tracking

import android.os.SystemClock
import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation
import com.zendalia.deviceinfo.data.network.TaskLocationAccess
import com.zendalia.deviceinfo.data.network.TaskLocationCache
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class TaskTracking {
    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * encodeDefaults = false leaves default-valued fields out of the stored fix JSON, and
     * ignoreUnknownKeys lets decoding accept extra fields.
     */
    private val json = Json { encodeDefaults = false; ignoreUnknownKeys = true }

    private var row: TrackingSessionRow? = null
    private var engine: TrackingEngine? = null
    private val locationCache = TaskLocationCache()
    private val currentIdentity: () -> Pair<String, String>? = { TrackingServices.connector.currentStoreIdentity() }

    companion object {
        /**
         * elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so
         * intervals measured on it stay monotonic.
         */
        fun now() = TrackingMoment(System.currentTimeMillis(), SystemClock.elapsedRealtime())
    }

    suspend fun latestTaskLocation(
        account: String,
        store: String,
        task: String,
    ): DeliveryCompletionLocation? = mutex.withLock {
            val state = row
            if (state == null || !state.active || state.task != task || state.identity != identityKey(account, store)) return@withLock null
            locationAccess(account, store, task)?.read?.invoke(Instant.now())
        }

    /**
     * The cache key is the identity key plus "/" plus the task. The gate lambda passes only while
     * the live identity still equals this account and store, so a store switch from "s" to "t"
     * shuts off access.
     */
    fun locationAccess(account: String, store: String, task: String): TaskLocationAccess? {
        if (account.isBlank() || store.isBlank() || task.isBlank()) return null
        val accountId = identityKey(account, store)
        return locationCache.access("$accountId/$task") { currentIdentity()?.let { (accountLive, storeLive) ->
                    accountLive == account && storeLive == store && identityKey(account, store) == accountId
                } == true
            }
    }

    suspend fun movement(value: TrackingInterval, stepsAvailable: Boolean, motionAvailable: Boolean) { mutex.withLock {
            val state = row ?: return@withLock
            if (!matches(state)) return@withLock
            // The availability flags are set before movement runs, so the engine sees the current
            // sensor state.
            engine?.data?.stepsAvailable = stepsAvailable
            engine?.data?.motionAvailable = motionAvailable
            engine?.movement(value)
            persist()
        }
    }

    suspend fun sample(fix: TrackingFix, mono: Long, motion: String) { mutex.withLock {
            val state = row ?: return@withLock
            if (!matches(state)) return@withLock

            val activeEngine = engine ?: return@withLock
            // Publish the fix to the task's location access for the current identity.
            val location = DeliveryCompletionLocation(fix.latitude, fix.longitude, fix.accuracyMeters, fix.capturedAt)
            // Publishing happens before the throttle, so the cache gets every fix. Nothing is
            // published when there is no live identity.
            currentIdentity()?.let { (account, store) ->
                locationAccess(account, store, state.task)?.publish?.invoke(location, Instant.now())
            }
            // Skip samples less than five seconds after the last recorded one.
            if (activeEngine.data.last?.let { (mono - it.mono) in 0..4_999 } == true) return@withLock
            // Reaching here means the gap is at least five seconds: with the last sample at
            // 10_000, a mono of 14_999 returned early and 15_000 continues. A mono earlier than
            // the last gives a negative gap, which is outside the range, so that sample continues
            // too.
            drainSensors()
            activeEngine.sample(fix, mono, motion)
            // The stored row holds the fix id, the session scope, the capture time as tracking
            // millis and the fix encoded as JSON.
            persist(TrackingSampleRow(fix.id, state.scope, trackingMillis(fix.capturedAt), json.encodeToString(TrackingFix.serializer(), fix)))
        }
    }

}
