/*
 * Uploads locally stored tracking records for the current identity in size-limited batches and
 * settles them against the server's acknowledgement. flush walks the identity's sessions, builds
 * or reuses a persisted outbox batch, and sends it over the realtime socket or over HTTP. It then
 * clears the outbox and marks accepted or rejected records in one database transaction. The
 * sending mutex keeps flushes from overlapping, while mutex guards engine and row, which hold the
 * live tracking state.
 */
package com.zendalia.deviceinfo.tracking

import android.content.Context
import android.os.SystemClock
import androidx.room.withTransaction
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreRealtimeSocketClient
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class TaskTracking(
    context: Context,
    private val api: EggApiClient,
    private val identity: suspend () -> Pair<String, String>?,
    private val socket: StoreRealtimeSocketClient,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
) {
    private val db = trackingDatabase(context)
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private val mutex = Mutex()
    private val sending = Mutex()
    /**
     * Scopes whose last send threw; they go over HTTP until an acknowledgement for their batch
     * removes them.
     */
    private val httpFallback = mutableSetOf<String>()

    private var engine: TrackingEngine? = null

    /**
     * Elapsed realtime of the last flush that passed the throttle check, so unforced flushes run
     * at most once per 19 seconds.
     */
    private var lastFlush = 0L

    private var row: TrackingSessionRow? = null

    private val dao = db.trackingDao()

    /**
     * Sends the pending tracking batches of the current identity and settles
     * the acknowledged records, then prunes data older than a week.
     */
    suspend fun flush(force: Boolean) {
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
                task = session.task,
                batchId = batchId,
                device = session.device,
                status = if (latest == null) "UNAVAILABLE" else "ACTIVE",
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

    companion object {
        /**
         * Captures wall-clock time and elapsed realtime in the same call.
         */
        fun now(): TrackingMoment = TrackingMoment(System.currentTimeMillis(), SystemClock.elapsedRealtime())
    }
}
