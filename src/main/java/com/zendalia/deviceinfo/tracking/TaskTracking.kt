/*
 * Feeds motion-sensor batches into a tracking engine and persists the result through a Room
 * database with two migrations. Session state lives in this object's fields and is read and
 * changed under `mutex`. Background work runs on an IO coroutine scope.
 
 *
 * Restores or starts tracking for one task of the current account and store. Under a mutex, start
 * rebuilds a TrackingEngine from the saved snapshot and stored motion intervals, and the engine
 * feeds new intervals into observed and record changes into changes. It then persists the session
 * row and replaces the periodic flush loop.
 
 *
 * Tracks one active delivery task for the live account and store, with every entry point
 * serialized by one mutex. Each fix is published to a per-task location cache, and it is read back
 * only while the stored session row is active and matches the requested task and identity.
 * Movement intervals and fixes both update a tracking engine and then call persist. Fixes that
 * arrive within five seconds of the last recorded one still reach the cache but skip the engine.
 
 *
 * Turns certain store API requests into frozen tracking evidence and later settles that evidence
 * once the request outcome is known. prepare classifies a request path and body, then hands off to
 * freeze. freeze and resolve both run under one mutex, and both act only when a session row exists
 * and passes matches. Each state change is followed by persist, and a successful resolve launches
 * a forced flush on the injected scope.
 
 *
 * Manages one tracked task session, holding the engine and its session row as shared state that
 * each suspend call changes only under the supplied mutex. An interruption records a gap from the
 * last data point and persists; finishing a matching task closes the engine, stores the session as
 * inactive, then drops both.
 
 *
 * Stops a tracking task and saves its pending state to the local database. A mutex guards the
 * session row, the engine and the two pending buffers (record changes and motion intervals).
 * persist writes all of them in one transaction and empties the buffers only after the commit
 * succeeds. stop persists, saves the session row a last time and drops the in-memory state, then
 * forces a flush once the lock is released.
 
 *
 * Uploads locally stored tracking records for the current identity in size-limited batches and
 * settles them against the server's acknowledgement. flush walks the identity's sessions, builds
 * or reuses a persisted outbox batch, and sends it over the realtime socket or over HTTP. It then
 * clears the outbox and marks accepted or rejected records in one database transaction. The
 * sending mutex keeps flushes from overlapping, while mutex guards engine and row, which hold the
 * live tracking state.
 
 *
 * Resolves a tracking session's pending server request after the fact: it reads the pending
 * segment from the session's saved snapshot, asks the API for that request's final outcome and
 * applies acceptance or rejection to the session. The network call runs outside the mutex, and the
 * live row and engine and the stored rows are read and changed only under it. If the session is
 * the live one, its engine resolves and persists. Otherwise the stored snapshot and motion
 * intervals feed a temporary engine, and its emitted records are saved with the updated session in
 * one transaction.
 
 */
package com.zendalia.deviceinfo.tracking

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.room.Room
import androidx.room.withTransaction
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.SessionStorageScope
import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreRealtimeSocketClient
import com.zendalia.deviceinfo.data.network.TaskLocationAccess
import com.zendalia.deviceinfo.data.network.TaskLocationCache
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class TaskTracking(
    context: Application,
    private val api: EggApiClient,
    realtime: StoreRealtimeSocketClient,
    private val locationCache: TaskLocationCache,
    private val invalidateMemory: () -> Unit,
    private val loadSession: suspend () -> SessionSnapshot?,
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

    private val socket = realtime
    // The account and store of the last verified session, for checks that cannot suspend.
    @Volatile private var lastIdentity: Pair<String, String>? = null
    private suspend fun identity(): Pair<String, String>? =
        loadSession()?.let { it.userId to it.activeStoreId.orEmpty() }.also { lastIdentity = it }
    private fun currentIdentity(): Pair<String, String>? = lastIdentity

    /**
     * Room applies the listed migrations when opening an older schema version of this file.
     */
    private val db = Room.databaseBuilder(
        context,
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
    @Volatile private var sensorSnapshot: (() -> TrackingSensorBatch?)? = null

    fun setSensorSnapshot(value: (() -> TrackingSensorBatch?)?) {
        sensorSnapshot = value
    }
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

    suspend fun start(account: String, store: String, taskUid: String) {
        mutex.withLock {
            val owner = identity()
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

    suspend fun prepare(
        path: String,
        body: JsonElement,
    ): TrackingEvidence? {
        val payload = body as? JsonObject ?: return null
        // Requests carrying a non-empty effectiveDate get no evidence.
        if (!payload["effectiveDate"]?.jsonPrimitive?.content.isNullOrEmpty()) return null
        // Each pattern must match the whole path, so a receipts path never matches the shorter
        // releases pattern. For "/api/v1/store/tasks/T1/purchase-empty-box-releases", splitting on
        // '/' gives a leading empty string, so index 5 is "T1".
        val operation = when {
            Regex("/api/v1/store/customer-delivery-tasks/[^/]+/complete").matches(path) -> "DELIVERY"
            Regex("/api/v1/store/customer-delivery-tasks/[^/]+/cancel").matches(path) -> "DELIVERY_CANCEL"
            Regex("/api/v1/store/tasks/[^/]+/purchase-empty-box-releases").matches(path) -> "PURCHASE_RELEASE"
            Regex("/api/v1/store/tasks/[^/]+/purchase-empty-box-releases/[^/]+/receipts").matches(path) -> "PURCHASE_RECEIPT"
            else -> return null
        }
        val source = payload["clientRequestId"]?.jsonPrimitive?.content ?: return null
        // Purchase routes carry the task id as the sixth path segment.
        val task = if (operation != "DELIVERY" && operation != "DELIVERY_CANCEL") path.split('/')[5] else null
        // A missing customerId becomes an empty string rather than aborting.
        val customer = payload["customerId"]?.jsonPrimitive?.content.orEmpty()
        return freeze(
            source = source,
            customer = customer,
            operation = operation,
            expectedTask = task,
        )
    }

    suspend fun freeze(
        source: String,
        customer: String,
        operation: String,
        expectedTask: String? = null,
    ): TrackingEvidence? = mutex.withLock {
        val current = row ?: return@withLock null
        if (!matches(current)) return@withLock null
        // Purchase operations freeze only when the session's task equals the task in the path.
        if (expectedTask != null && current.task != expectedTask) return@withLock null
        drainSensors()
        val frozen = engine?.freeze(customer, operation, now(), source)
        persist()
        frozen
    }

    suspend fun resolve(source: String, success: Boolean, customer: String? = null) {
        mutex.withLock {
            val current = row ?: return@withLock
            if (!matches(current)) return@withLock
            // Only the pending segment whose sourceKey equals this source is settled; any other
            // call is ignored.
            if (engine?.data?.pending?.segment?.sourceKey != source) return@withLock
            val data = engine?.data
            val pending = data?.pending
            if (success && customer != null && data != null && pending != null) {
                // On success, the customer supplied by the caller replaces the segment's
                // customerId before the engine resolves it.
                data.pending = pending.copy(segment = pending.segment.copy(customerId = customer))
            }
            engine?.resolve(source, success)
            persist()
        }
        // The flush is launched only after the lock has been released.
        if (success) scope.launch { flush(force = true) }
    }

    /**
     * Settles the pending segment as not accepted after a refused request. A failure to settle is
     * ignored, so the caller goes on to throw the request's own error; cancellation still passes.
     */
    suspend fun resolveRefused(source: String) {
        try {
            resolve(source, false)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (ignored: Exception) {
        }
    }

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
            timer?.cancel()
            timer = null
        }
    }.also {
        // The flush is launched after the lock is released, and it runs even when no session
        // matched the task.
        scope.launch { flush(true) }
    }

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
            row = row?.copy(active = false)
            row?.let { dao.session(it) }
            engine = null
            row = null
            timer?.cancel()
            timer = null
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
        // The copy empties the interval list, so the stored session payload carries no intervals and the
        // engine's own data is left unchanged.
        val payload = active.data.copy(intervals = ArrayList())
        val next = current.copy(state = json.encodeToString(payload))
        try {
            db.withTransaction {
                dao.session(next)
                if (changes.isNotEmpty()) dao.records(changes.values.map { TrackingRecordRow(current.scope, it.id, it.revision, json.encodeToString(it), trackingMillis(it.startedAt)) })
                // This row is the sample parameter, not the session field, so the call from stop
                // (which passes null) writes no sample.
                row?.let { dao.sample(it) }
                if (observed.isNotEmpty()) dao.motion(observed.map { TrackingMotionRow(scope = current.scope, captured = it.end, payload = json.encodeToString(it)) })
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

    /**
     * Sends the pending tracking batches of the current identity and settles
     * the acknowledged records, then prunes data older than a week.
     */
    suspend fun flush(force: Boolean = false) {
        // tryLock drops an overlapping call instead of waiting; the finally block unlocks only
        // after this lock was taken.
        if (!sending.tryLock()) return
        try {
        val (account, serverStore) = identity() ?: return
        val key = identityKey(account, serverStore)
        val now = SystemClock.elapsedRealtime()
        // Example: lastFlush 100000 and now 110000 give a gap of 10000, under 19000, so an
        // unforced call returns.
        if (!force && now - lastFlush < 19_000L) return
        lastFlush = now
        for (session in dao.sessions(key)) {
            // The first session that fails matches stops the loop for all later sessions, not just
            // this one.
            if (!matches(session)) break
            recoverEvidence(session)
            val pending = dao.pending(session.scope)
            val current = mutex.withLock {
                // The live fix is used only when the engine's current row belongs to this
                // session's scope, and it is read under mutex.
                if (row?.scope == session.scope) engine?.data?.latest else null
            }
            // Only a fix captured within the last 30 seconds is reported.
            val latest = current?.takeIf { System.currentTimeMillis() - trackingMillis(it.capturedAt) in 0L..30_000L }
            val stored = dao.outbox(session.scope)
            // An outbox batch left by an unacknowledged attempt is resent unchanged, so its
            // batchId and records stay the same across retries.
            val outboxBatch = stored?.let { json.decodeFromString(TrackingBatch.serializer(), it.payload) }
            if (pending.isEmpty() && latest == null && outboxBatch == null) continue
            val records = mutableListOf<TrackingRecord>()
            val batchId = trackingId()
            var batch = TrackingBatch(
                taskKey = session.task,
                batchId = batchId,
                deviceSessionId = session.device,
                trackingStatus = if (latest == null) "UNAVAILABLE" else "ACTIVE",
                latest = latest,
                records = records,
            )
            // Add records while the encoded batch stays within the size limit.
            for (pendingRow in pending) {
                records += json.decodeFromString(TrackingRecord.serializer(), pendingRow.payload)
                // records is the list held by batch, so encoding batch includes the record just
                // added. The record that pushes the size past 47,104 bytes is removed, and it and
                // the rest wait for a later flush.
                if (json.encodeToString(TrackingBatch.serializer(), batch).toByteArray(Charsets.UTF_8).size > 47_104L) {
                    records.removeAt(records.lastIndex)
                    break
                }
            }
            // Without a stored batch, the new one is persisted before sending so that a failure
            // resends the same batch.
            if (outboxBatch != null) {
                batch = outboxBatch
            } else {
                dao.outbox(TrackingOutboxRow(session.scope, json.encodeToString(TrackingBatch.serializer(), batch)))
            }
            val ack = try {
                if (socket.hasCurrentIdentity() && session.scope !in httpFallback) {
                    val element = json.encodeToJsonElement(TrackingBatch.serializer(), batch)
                    val reply = socket.command("telemetry.report", element)
                    json.decodeFromJsonElement(TrackingAck.serializer(), reply)
                } else {
                    api.reportTelemetry(batch)
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // The outbox row stays, so the next flush retries the same batch over HTTP.
                httpFallback += session.scope
                continue
            }
            // A reply for another batch leaves the outbox and the records untouched.
            if (ack.batchId != batch.batchId) continue
            if (!matches(session)) continue
            httpFallback.remove(session.scope)
            val sent = batch.records.associateBy { it.id }
            db.withTransaction {
                dao.clearOutbox(session.scope)
                for (receipt in ack.accepted) {
                    val record = sent[receipt.id]
                    // A receipt settles a record only when its id and revision match what was
                    // sent, so a record revised after sending stays pending.
                    if (record != null && record.revision == receipt.revision) {
                        dao.acknowledge(session.scope, receipt.id, receipt.revision, null)
                    }
                }
                for (receipt in ack.rejected) {
                    val record = sent[receipt.id]
                    if (record != null && record.revision == receipt.revision) {
                        if (receipt.reason == "EXPIRED") {
                            dao.acknowledge(session.scope, receipt.id, receipt.revision, "EXPIRED")
                        } else if (receipt.reason != "BUSINESS_NOT_CONFIRMED" && receipt.reason != "INVALID_STOP_INTERVAL") {
                            dao.reject(session.scope, receipt.id, receipt.revision, receipt.reason)
                        }
                    }
                }
                // Samples and motion are acknowledged only once no record of the scope is pending.
                if (dao.pendingCount(session.scope) != 0) return@withTransaction
                // Example: records ending at 1000 and 2500 plus a fix at 3000 give 3000; with
                // neither records nor a fix, nothing is acknowledged.
                val capturedUntil = (
                    batch.records.map { trackingMillis(it.endedAt ?: it.startedAt) } +
                        listOfNotNull(batch.latest?.let { trackingMillis(it.capturedAt) })
                    ).maxOrNull() ?: return@withTransaction
                dao.acknowledgeSamples(session.scope, capturedUntil)
                dao.acknowledgeMotion(session.scope, capturedUntil)
            }
        }
        // Seven days is 604,800,000 ms, subtracted from wall-clock time.
        val floor = System.currentTimeMillis() - 7L * 24 * 3_600_000
        dao.pruneSamples(floor)
        dao.pruneMotion(floor)
        dao.pruneRecords(floor)
        } finally {
            sending.unlock()
        }
    }

    /**
     * The call returns quietly when the state cannot be decoded, nothing is pending, the scope was
     * tried within the last minute, the call fails or the outcome is not final.
     */
    private suspend fun recoverEvidence(session: TrackingSessionRow) {
        val snapshot = runCatching {
            json.decodeFromString(TrackingSnapshot.serializer(), session.state)
        }.getOrNull() ?: return
        val pending = snapshot.pending ?: return
        val now = SystemClock.elapsedRealtime()
        // A scope with no entry defaults to -60000, so the first try always passes. With a last
        // try at 100000 and now at 130000, the gap of 30000 is under 60000, so this try is
        // skipped.
        if (now - (recoveryAt[session.scope] ?: -60_000L) < 60_000L) return
        // The time is stored before the call, so a failed call also uses up the minute.
        recoveryAt[session.scope] = now
        val resolution = try {
            api.resolveClientRequest(pending.segment.sourceKey)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, while other errors only end
            // this attempt.
            throw error
        } catch (_: Exception) {
            return
        }
        if (resolution.requestId != pending.segment.sourceKey ||
            resolution.state !in setOf("SUCCEEDED", "FAILED", "NOT_APPLIED")) return
        // The check runs before the payload work and again under the lock, since the session may
        // change while the call suspends.
        if (!matches(session)) return
        val data = (resolution.responseBody as? JsonObject)?.get("data") as? JsonObject
        val evidenceStatus = data?.get("serviceEvidenceStatus")?.jsonPrimitive?.content
        val accepted = resolution.state == "SUCCEEDED" &&
            trackingEvidenceAccepted(pending.segment.operation, evidenceStatus)
        val created = data?.get("record") as? JsonObject
        // The customer id is taken from data.record, then data.task, then data itself, and is
        // applied only when the evidence was accepted.
        val createdCustomer = created?.get("customerId")
            ?: (data?.get("task") as? JsonObject)?.get("customerId")
            ?: data?.get("customerId")
        val create = createdCustomer?.jsonPrimitive?.content
        mutex.withLock {
            if (!matches(session)) return
            var current = row
            var target = engine
            if (current?.scope != session.scope) {
                // The live session belongs to another scope: rebuild the stored one and resolve it there.
                val storedRow = dao.session(session.scope) ?: return
                val storedSnapshot = json.decodeFromString(
                    TrackingSnapshot.serializer(),
                    storedRow.state,
                )
                // Intervals from the snapshot are joined with the stored motion rows, so the
                // temporary engine sees the whole session.
                val pendingIntervals = storedSnapshot.intervals
                for (bytes in dao.motion(session.scope)) {
                    pendingIntervals.add(
                        json.decodeFromString(TrackingInterval.serializer(), bytes.payload),
                    )
                }
                val recoveryPending = storedSnapshot.pending ?: return
                if (recoveryPending.segment.sourceKey != pending.segment.sourceKey) return
                if (create != null && accepted) {
                    storedSnapshot.pending = recoveryPending.copy(
                        segment = recoveryPending.segment.copy(customerId = create),
                    )
                }
                val resolvedAt = mutableListOf<TrackingRecord>()
                TrackingEngine(storedRow.task, storedSnapshot) { record ->
                    resolvedAt.add(record)
                }.resolve(pending.segment.sourceKey, accepted)
                // The session cache and the resolved record rows are written together.
                db.withTransaction {
                    dao.session(
                        storedRow.copy(
                            state = json.encodeToString(
                                TrackingSnapshot.serializer(),
                                storedSnapshot.copy(intervals = mutableListOf()),
                            ),
                        ),
                    )
                    dao.records(
                        resolvedAt.map { current ->
                            TrackingRecordRow(
                                scope = storedRow.scope,
                                id = current.id,
                                revision = current.revision,
                                payload = json.encodeToString(TrackingRecord.serializer(), current),
                                captured = trackingMillis(current.startedAt),
                            )
                        },
                    )
                }
            } else {
                val activeEngine = target
                // The live engine is resolved only if it still waits on this same request.
                if (activeEngine != null &&
                    activeEngine.data?.pending?.segment?.sourceKey == pending.segment.sourceKey
                ) {
                    val livePending = activeEngine.data?.pending
                    if (create != null && accepted && livePending != null) {
                        activeEngine.data?.pending =
                            livePending.copy(
                                segment = livePending.segment.copy(customerId = create),
                            )
                    }
                    activeEngine.resolve(pending.segment.sourceKey, accepted)
                    persist()
                }
            }
        }
    }
}
