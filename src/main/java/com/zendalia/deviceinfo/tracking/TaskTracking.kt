/*
 * Feeds motion-sensor batches into a tracking engine and persists the result through a Room
 * database with two migrations. Session state lives in this object's fields and is read and
 * changed under `mutex`. Background work runs on an IO coroutine scope.
 */
package com.zendalia.deviceinfo.tracking

import android.app.Application
import android.os.SystemClock
import androidx.room.Room
import com.zendalia.deviceinfo.data.SessionStorageScope
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreRealtimeSocketClient
import com.zendalia.deviceinfo.data.network.TaskLocationCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TaskTracking(
    application: Application,
    private val api: EggApiClient,
    private val socket: StoreRealtimeSocketClient,
    private val locationCache: TaskLocationCache,
    private val currentIdentity: () -> Pair<String, String>?,
    private val identity: suspend () -> Pair<String, String>?
) {

    companion object {
        /**
         * Pairs wall-clock time with `elapsedRealtime`, which keeps counting through deep sleep
         * and ignores user clock changes, so durations stay measurable.
         */
        fun now(): TrackingMoment = TrackingMoment(
            System.currentTimeMillis(),
            SystemClock.elapsedRealtime()
        )

    }

    /**
     * Room applies the listed migrations when opening an older schema version of this file.
     */
    private val db = Room.databaseBuilder(
        application,
        TrackingDatabase::class.java,
        "task-tracking.sqlite"
    )
        .addMigrations(TrackingDatabase.MOTION_MIGRATION, TrackingDatabase.OUTBOX_MIGRATION)
        .build()
    private val dao = db.tracking()
    /**
     * Tolerates unknown keys when decoding, writes default values, and leaves out null fields
     * instead of writing them as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
    private val mutex = Mutex()
    private val sending = Mutex()
    /**
     * `SupervisorJob` lets one failing child coroutine fail without cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val changes = LinkedHashMap<String, TrackingRecord>()
    private val observed = mutableListOf<TrackingInterval>()
    private val recoveryAt = LinkedHashMap<String, Long>()
    private val httpFallback = mutableSetOf<String>()

    private var row: TrackingSessionRow? = null
    private var engine: TrackingEngine? = null
    @Volatile var sensorSnapshot: (() -> TrackingSensorBatch?)? = null
    @Volatile var storageError: String? = null
        private set
    private var timer: Job? = null
    private var lastFlush = 0L

    /**
     * Returns early when no provider is set or it yields null. With no engine, the batch is taken
     * and dropped. Callers hold `mutex`.
     */
    private fun drainSensors() {
        val batch = sensorSnapshot?.invoke() ?: return
        engine?.data?.stepsAvailable = batch.stepsAvailable
        engine?.data?.motionAvailable = batch.motionAvailable
        batch.intervals.forEach { engine?.movement(it) }
    }

    /**
     * Does nothing unless a session row exists and passes `matches`. Otherwise the sensors are
     * drained and the state persisted in one locked step.
     */
    suspend fun collectSensors() {
        mutex.withLock {
            row?.takeIf { matches(it) } ?: return
            drainSensors()
            persist()
        }
    }

    // Key built from server, storage scope, account and store, serialized as a JSON string list.
    private fun identityKey(account: String, store: String): String = json.encodeToString(
        listOf("https://app6.erp-host.example", SessionStorageScope.key, account, store)
    )
}
