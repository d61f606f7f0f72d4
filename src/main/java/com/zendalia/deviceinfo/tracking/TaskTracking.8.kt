/*
 * Resolves a tracking session's pending server request after the fact: it reads the pending
 * segment from the session's saved snapshot, asks the API for that request's final outcome and
 * applies acceptance or rejection to the session. The network call runs outside the mutex, and the
 * live row and engine and the stored rows are read and changed only under it. If the session is
 * the live one, its engine resolves and persists. Otherwise the stored snapshot and motion
 * intervals feed a temporary engine, and its emitted records are saved with the updated session in
 * one transaction.
 */
package com.zendalia.deviceinfo.tracking

import android.os.SystemClock
import androidx.room.withTransaction
import com.zendalia.deviceinfo.data.network.EggApiClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class TaskTracking(
    private val scope: CoroutineScope,
    private val db: TrackingDatabase,
    private val api: EggApiClient,
) {
    /**
     * Unknown keys in stored or server JSON are skipped rather than failing the decode, and null
     * fields are left out when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val dao = db.tracking()
    private val mutex = Mutex()
    /**
     * The live session and its engine are read here only while holding mutex.
     */
    private var row: TrackingSessionRow? = null
    private var engine: TrackingEngine? = null
    // Last recovery attempt per session scope, in elapsed-realtime millis.
    private val recoveryAt = mutableMapOf<String, Long>()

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
                                id = storedRow.scope,
                                activityId = current.id,
                                revision = current.revision,
                                payload = json.encodeToString(TrackingRecord.serializer(), current),
                                updatedAt = trackingMillis(current.startedAt),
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

    companion object {
        /**
         * Pairs wall-clock time with elapsed realtime, which does not jump when the clock is
         * changed.
         */
        fun now() = TrackingMoment(System.currentTimeMillis(), SystemClock.elapsedRealtime())
    }
}
